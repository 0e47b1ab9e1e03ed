package com.music.bitchord.playback

import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to PlaybackService.adoptPlayer; invoking it with outgoing and incoming players
 * forwards both to that method on the receiver.
 */
internal class CrossfadeAdoptReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        PlaybackService::class.java,
        "adoptPlayer",
        "adoptPlayer(Landroidx/media3/exoplayer/ExoPlayer;Landroidx/media3/exoplayer/ExoPlayer;)V",
        0,
    ),
    Function2<ExoPlayer, ExoPlayer, Unit> {

    override fun invoke(outgoing: ExoPlayer, incoming: ExoPlayer) {
        (receiver as PlaybackService).adoptPlayer(outgoing, incoming)
    }
}
