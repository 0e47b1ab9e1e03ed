/*
 * Rewrites stereo PCM through mid/side: each frame's average is kept, and its half-difference is
 * scaled by WIDTH, then added back for the left sample and subtracted for the right. Returning
 * NOT_SET for other formats leaves the processor inactive, so that audio passes through unchanged;
 * putSample is shared with TransitionFilterProcessor.
 */
package com.music.bitchord.playback

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import com.music.bitchord.data.settings.AppSettings
import java.nio.ByteBuffer

/**
 * Widens the stereo image (mid/side, the side raised by [WIDTH]) when
 * [AppSettings.spatialAudio] is on; the setting applies from the next track's configuration.
 */
@OptIn(UnstableApi::class)
class SpatialAudioProcessor : BaseAudioProcessor() {
    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat =
        if (AppSettings.spatialAudio.value && inputAudioFormat.channelCount == 2 && inputAudioFormat.encoding in PCM) {
            inputAudioFormat
        } else {
            AudioFormat.NOT_SET
        }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val out = replaceOutputBuffer(inputBuffer.remaining())
        val float = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        // Works one whole frame at a time: two floats take 8 bytes, two 16-bit samples take 4.
        while (inputBuffer.remaining() >= (if (float) 8 else 4)) {
            val l = if (float) inputBuffer.float else inputBuffer.short.toFloat()
            val r = if (float) inputBuffer.float else inputBuffer.short.toFloat()
            val mid = (l + r) / 2
            // For l = 1000 and r = 200: mid is 600 and side is 400 × 1.6 = 640, so the output is
            // 1240 and −40.
            val side = (l - r) / 2 * WIDTH
            putSample(out, mid + side, float)
            putSample(out, mid - side, float)
        }
        out.flip()
    }

    companion object {
        private const val WIDTH = 1.6f
        private val PCM = setOf(C.ENCODING_PCM_16BIT, C.ENCODING_PCM_FLOAT)

        /** Writes one sample, clamped to 16 bits when the stream is not float. */
        internal fun putSample(out: ByteBuffer, value: Float, float: Boolean) {
            // Clamping before toShort saturates loud 16-bit results: 40000 becomes 32767 instead
            // of wrapping.
            if (float) out.putFloat(value) else out.putShort(value.coerceIn(-32768f, 32767f).toInt().toShort())
        }
    }
}
