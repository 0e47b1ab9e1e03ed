package com.music.bitchord

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README.md): MainActivity against the stand-in server, settled, its window written to
 * target/start.png and the texts on screen printed. Surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class Start {
    @Test
    fun start() {
        // Haze's blur needs a hardware canvas; a software draw of the window would fail on it.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        // Robolectric's native graphics set up their JNI class references on first use; that use must
        // be on this thread, as the first one on a loader thread (coil's) can abort the VM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val host = AppHost()
        host.pump(5_000)
        val window = host.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(window, bitmap, { copied = true }, Handler(Looper.getMainLooper()))
        host.until { copied.takeIf { it } }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/start.png; texts on screen:\n" + host.texts().joinToString("\n"))
        host.close()
    }
}
