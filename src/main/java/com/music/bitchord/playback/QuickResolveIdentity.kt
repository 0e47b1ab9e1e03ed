/*
 * Returns the given stream unchanged, inside a suspend call.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceStream

internal suspend fun quickResolveIdentity(stream: SourceStream): SourceStream = stream
