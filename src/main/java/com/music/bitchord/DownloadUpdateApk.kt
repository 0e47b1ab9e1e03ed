/*
 * Suspending wrapper that hands the context to AppUpdateChecker's APK download.
 */
package com.music.bitchord

import android.content.Context

import com.music.bitchord.data.AppUpdateChecker

internal suspend fun downloadUpdateApk(context: Context) {
    AppUpdateChecker.downloadApk(context)
}
