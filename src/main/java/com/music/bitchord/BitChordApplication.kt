package com.music.bitchord

import android.app.Application
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.download.Downloads

/** The app's start: hands its context to what must have one before it is read. */
class BitChordApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppSettings.init(this)
        Downloads.init(this)
    }
}
