/*
 * Stand-in media for the stand-in server: a plain solid placeholder image for each thumbnail
 * address and a short PCM WAV tone for each song, both computed from the requested id.
 */
package stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

object Media {
    const val SAMPLE_RATE = 8_000
    const val SECONDS = 20

    /** A solid square whose colour comes from the path, so different items look different. */
    val art = Host { request ->
        val hue = (request.path.substringBefore("=").hashCode() and 0xffff) / 65535f
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor(hue, 0.55f, 0.8f)
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        Response(200, out.toByteArray(), "image/png")
    }

    /** [SECONDS] of a mono 16-bit tone whose pitch comes from [id]. */
    fun wav(id: String, seconds: Int = SECONDS): ByteArray {
        val samples = SAMPLE_RATE * seconds
        val pitch = 220.0 + (id.hashCode() and 0xff)
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        buffer.putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
        buffer.putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buffer.putShort((sin(2 * PI * pitch * i / SAMPLE_RATE) * 6000).toInt().toShort())
        return buffer.array()
    }
}
