package com.music.bitchord.download

import android.annotation.SuppressLint
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.music.bitchord.data.model.Song
import java.util.concurrent.ConcurrentHashMap

/** One progress notification per running download, titled with its song. */
object DownloadSession {
    private const val CHANNEL = "downloads"
    private val titles = ConcurrentHashMap<String, String>()
    private val percents = ConcurrentHashMap<String, Int>()

    private val manager get() = NotificationManagerCompat.from(Downloads.app)

    fun running(id: String, progress: Float) {
        val percent = (progress * 100).toInt()
        // Progress comes per buffer; the notification changes only with the whole percent.
        if (percents.put(id, percent) != percent) post(id)
    }

    fun retitle(id: String, track: Song) {
        titles[id] = track.title
        post(id)
    }

    fun done(id: String) {
        titles.remove(id)
        percents.remove(id)
        manager.cancel(id.hashCode())
    }

    // Without the notification permission the system drops it; the download goes on.
    @SuppressLint("MissingPermission")
    private fun post(id: String) {
        manager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("Downloads").build())
        val notification = NotificationCompat.Builder(Downloads.app, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(titles[id] ?: "Downloading")
            .setProgress(100, percents[id] ?: 0, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        manager.notify(id.hashCode(), notification)
    }
}
