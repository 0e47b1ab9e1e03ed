/*
 * Scales every sample of 16-bit or float PCM, whatever the channel count, by a gain that fadeTo
 * sets up and queueInput advances. fadeTo computes a per-frame step; queueInput applies the
 * current gain to all channels of a frame, then adds the step until the target is reached. Both
 * methods are synchronized, so gain, target and step change together with respect to the
 * processing loop.
 */
package com.music.bitchord.playback

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

/** The player's gain for crossfades: [fadeTo] moves it linearly to a target over a span of time. */
@OptIn(UnstableApi::class)
class TransitionFilterProcessor : BaseAudioProcessor() {
    private var gain = 1f
    private var target = 1f
    private var step = 0f

    @Synchronized
    fun fadeTo(to: Float, durationMs: Long) {
        // At 44100 Hz and 500 ms, frames is 22050; fading from 1 to 0 gives a step of about
        // −0.0000454 per frame.
        target = to
        val frames = inputAudioFormat.sampleRate * durationMs / 1000
        // Before the first configuration (no sample rate yet) or with no duration, the gain jumps.
        if (frames > 0) step = (to - gain) / frames else gain = to.also { step = 0f }
    }

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT || inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) inputAudioFormat else AudioFormat.NOT_SET

    @Synchronized
    override fun queueInput(inputBuffer: ByteBuffer) {
        val out = replaceOutputBuffer(inputBuffer.remaining())
        val float = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        val frameBytes = inputAudioFormat.bytesPerFrame
        while (inputBuffer.remaining() >= frameBytes) {
            repeat(inputAudioFormat.channelCount) {
                SpatialAudioProcessor.putSample(out, (if (float) inputBuffer.float else inputBuffer.short.toFloat()) * gain, float)
            }
            if (step != 0f) {
                gain += step
                // Overshoot snaps gain onto target and clears step, so the fade stops exactly at
                // the target.
                if (if (step > 0) gain >= target else gain <= target) gain = target.also { step = 0f }
            }
        }
        out.flip()
    }
}
