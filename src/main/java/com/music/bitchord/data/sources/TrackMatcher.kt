package com.music.bitchord.data.sources

import com.music.bitchord.data.model.Song
import kotlin.math.abs

/**
 * Decides whether a source's track is the same recording as a YouTube one: same title once
 * decorations such as "(Official Video)" are gone, a length within a tolerance, and, where asked,
 * an artist in common.
 */
object TrackMatcher {
    /** With a strict length, a candidate must state its length and be this close. */
    private const val STRICT_TOLERANCE_SEC = 3

    /** Otherwise lengths are compared only when both are known, this loosely. */
    private const val LOOSE_TOLERANCE_SEC = 15

    data class Target(
        val title: String,
        val artist: String,
        val durationSec: Int?,
        val album: String? = null,
        val explicit: Boolean = false,
        val isVideo: Boolean = false,
    )

    fun targetOf(song: Song) = Target(
        title = song.title,
        artist = song.artist,
        durationSec = secondsOf(song.durationText),
        album = song.albumName,
        explicit = song.isExplicit,
        isVideo = song.isVideo,
    )

    /** "3:04" or "1:02:03" in seconds; null for anything else. */
    fun secondsOf(text: String?): Int? {
        val parts = text?.trim()?.split(':')?.takeIf { it.size in 2..3 } ?: return null
        return parts.fold(0) { total, part -> total * 60 + (part.toIntOrNull() ?: return null) }
    }

    /** The "m:ss" text [secondsOf] reads. */
    fun textOf(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

    /**
     * The [candidates] that match [target], best first: those agreeing on explicitness, then on
     * the album, come before the rest, otherwise the source's order stands.
     */
    fun matching(
        target: Target,
        candidates: List<Song>,
        strictLength: Boolean,
        requireSharedArtist: Boolean,
    ): List<Song> {
        val title = clean(target.title)
        val artists = artistsOf(target.artist)
        return candidates
            .filter { clean(it.title) == title }
            .filter { lengthFits(target.durationSec, secondsOf(it.durationText), strictLength) }
            .filter { !requireSharedArtist || artistsOf(it.artist).any(artists::contains) }
            .sortedWith(
                compareByDescending<Song> { it.isExplicit == target.explicit }
                    .thenByDescending { target.album != null && it.albumName.equals(target.album, ignoreCase = true) },
            )
    }

    /** Lower case, without bracketed parts and "feat." tails, letters and digits only. */
    fun clean(title: String): String = title.lowercase()
        .replace(Regex("""\([^)]*\)|\[[^]]*]"""), " ")
        .replace(Regex("""\s(feat\.?|ft\.)\s.*"""), " ")
        .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
        .trim()

    private fun artistsOf(text: String): Set<String> =
        text.split(Regex("""\s*(,|&|\bfeat\.?|\bft\.)\s*""", RegexOption.IGNORE_CASE))
            .map(::clean)
            .filter { it.isNotEmpty() }
            .toSet()

    private fun lengthFits(target: Int?, candidate: Int?, strict: Boolean): Boolean = when {
        strict -> target != null && candidate != null && abs(target - candidate) <= STRICT_TOLERANCE_SEC
        target == null || candidate == null -> true
        else -> abs(target - candidate) <= LOOSE_TOLERANCE_SEC
    }
}
