/*
 * Builds the player's audio renderers so that output can be float PCM and all decoded audio passes
 * through a fixed processor chain. The init block runs once per factory and reads the service's
 * float setting: it turns float output on or off and, only when it is on, replaces the codec
 * selector. The overridden sink builder ignores its own defaults for processing and places the
 * spatial and transition processors first, then silence skipping, then Sonic speed and pitch.
 */
package com.music.bitchord.playback

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink.DefaultAudioProcessorChain
import androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/** Routes audio through the custom [AudioSink] with spatial + silence chain. */
@OptIn(UnstableApi::class)
internal class SilenceSkippingRenderersFactory(
    context: PlaybackService,
    private val spatial: SpatialAudioProcessor,
    private val transition: TransitionFilterProcessor,
) : DefaultRenderersFactory(context) {

    init {
        setEnableAudioFloatOutput(context.configuredFloatOutput)
        if (context.configuredFloatOutput) {
            // For FLAC, software-only decoders are moved ahead of the others; the sort is stable,
            // so each group keeps the default order. Decoders flagged as unsafe are then dropped,
            // and if every candidate is flagged the list comes back empty.
            setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                val infos = (
                    when (mimeType) {
                        MimeTypes.AUDIO_FLAC ->
                            MediaCodecSelector { m, secure, tunneling -> MediaCodecSelector.DEFAULT.getDecoderInfos(m, secure, tunneling).sortedByDescending { it.softwareOnly } }
                        else ->
                            MediaCodecSelector.DEFAULT
                    }
                ).getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                when (mimeType) {
                    MimeTypes.AUDIO_FLAC -> infos.filter { !AudioOutputPolicy.isUnsafeFloatFlacDecoder(it.name) }
                    else -> infos
                }
            }
        }
    }

    /**
     * The processors run in array order, spatial before transition, and both run ahead of silence
     * skipping and Sonic.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink =
        DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessorChain(
                DefaultAudioProcessorChain(
                    arrayOf<AudioProcessor>(spatial, transition),
                    SilenceSkippingAudioProcessor(
                        1_000_000L,
                        0.2f,
                        2_000_000L,
                        10,
                        1024.toShort(),
                    ),
                    SonicAudioProcessor(),
                ),
            )
            .build()
}
