package com.music.bitchord.playback

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song

/**
 * Liked songs from the first source that yields them: the "VLLM" and "LM"
 * pages (when non-empty), then the library playlist that looks like the liked
 * playlist, then "FEmusic_liked_videos".
 */
internal suspend fun cachedLikedSongsSongs(): List<Song>? {
  // A failed lookup or an empty page falls through to the next source.
  YtMusicRepository.browseSongs("VLLM").getOrNull()?.songs
    ?.takeIf { it.isNotEmpty() }
    ?.let { return it }
  YtMusicRepository.browseSongs("LM").getOrNull()?.songs
    ?.takeIf { it.isNotEmpty() }
    ?.let { return it }
  val liked = YtMusicRepository.libraryPlaylists().getOrNull()
    ?.firstOrNull { it.browseId == "VLLM" || it.title.contains("liked", ignoreCase = true) }
  // An empty playlist here is returned as is, not skipped like the pages.
  liked?.browseId?.let { id ->
    YtMusicRepository.browseSongs(id).getOrNull()?.songs?.let { return it }
  }
  return YtMusicRepository.browseSongs("FEmusic_liked_videos").getOrNull()?.songs
}
