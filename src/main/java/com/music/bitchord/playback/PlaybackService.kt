/*
 * Plays queue items whose URIs use the bitchord scheme. The resolver turns each one into a real
 * stream URL when its data source opens and keeps the answer in resolved; recover drops that entry
 * after a failure, so the next load resolves again. One player listener starts, times and finishes
 * each listen, announces it, and triggers autoplay and warm-up. A better copy plays muted in a
 * second player, and when swapIn accepts it, adoptPlayer moves the queue, the listener and the
 * session onto that player. The library callback answers controllers through futures that complete
 * on the main scope.
 */
package com.music.bitchord.playback

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.music.bitchord.R
import com.music.bitchord.data.LikeState
import com.music.bitchord.data.TrackLog
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.discord.DiscordRPC
import com.music.bitchord.data.innertube.PlaybackTracker
import com.music.bitchord.data.lyrics.LyricLine
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AppSettings
import com.music.bitchord.data.sources.SourceKind
import com.music.bitchord.data.sources.SourceRegistry
import com.music.bitchord.data.sources.SourceResolver
import com.music.bitchord.data.sources.SourceStream
import com.music.bitchord.data.sources.TrackMatcher
import com.music.bitchord.data.stats.ListeningRecord
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's player: a Media3 [MediaLibraryService] owning the ExoPlayer and the library session
 * (notification, controllers, Android Auto's browse tree). An item's stream is resolved when the
 * player opens it (a pinned source's track, a substitute from a source ranked above YouTube, else
 * YouTube's own) and read through [AudioCache]. The listener keeps watch history, scrobbles, the
 * listening record, Discord presence, the lyric subtitle, autoplay, warm-up and better-copy
 * upgrades going, and retries or skips what fails to play.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {
    /** A stream to play and the headers its fetch needs. */
    data class Resolved(val url: String, val headers: Map<String, String> = emptyMap())

    /** Where a better copy takes over: the playing position and the track's duration. */
    data class SwapPoint(val position: Long, val duration: Long)

    /** Whether an auditioned better copy plays and lasts as long as the track. */
    enum class Audition { AGREED, DECLINED }

    /** No source gave a stream for the track. */
    class Unplayable(message: String) : IOException(message)

    /**
     * Replaced by adoptPlayer when a better copy takes over, and null after onDestroy. Callers
     * read it into a local and return when it is null.
     */
    var player: ExoPlayer? = null
    var mediaSession: MediaLibrarySession? = null
    /**
     * resolveMediaItems looks items up here by id when a controller sends only an id and no title.
     */
    val songCache = ConcurrentHashMap<String, Song>()
    val searchResults = ConcurrentHashMap<String, List<Song>>()

    /** Songs autoplay suggested since the last radio began, kept out of later suggestions. */
    val sessionSongHistory = mutableListOf<Song>()
    /**
     * Cleared at every startListen. tick refreshes the lyric subtitle only while this holds lines.
     */
    var serviceLyrics: List<LyricLine>? = null
    /**
     * Cleared when the item with this id reaches STATE_READY.
     */
    var retryingMediaId: String? = null
    var discordRpc: DiscordRPC? = null
    /**
     * Set once a presence push finishes and cleared on pause before the clear is sent, so a second
     * pause sends no second clear. onDestroy hands its value to closeDiscordRpcOnDestroy.
     */
    var discordPresenceUp = false
    var discordUpdateJob: Job? = null

    /** Float output as set when the player was built; changing it takes a new service. */
    val configuredFloatOutput = AppSettings.floatOutput.value

    /**
     * Runs on the main thread. With the SupervisorJob, one failed task is only logged and does not
     * cancel the others. onDestroy cancels this scope; it does not cancel background.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e -> TrackLog.w("BitChord", "playback task failed: $e") },
    )

    // Listens are recorded after the service is gone too.
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a video id to its stream. The resolver and swapIn write to it, and recover removes the
     * entry. It is a concurrent map because the resolver runs on the thread that opens the data
     * source.
     */
    private val resolved = ConcurrentHashMap<String, Resolved>()
    /**
     * Keyed by the full URL string of streams that do not use the bitchord scheme. swapIn fills it
     * so that the audition's fetches carry the stream's headers.
     */
    private val streamHeaders = ConcurrentHashMap<String, Map<String, String>>()
    /**
     * Holds the fade processor of every player buildPlayer made. An entry is removed when its
     * audition or outgoing player is released.
     */
    private val transitions = HashMap<ExoPlayer, TransitionFilterProcessor>()
    /**
     * Counts failed attempts per media id. It is cleared at each new listen, and one id's count is
     * dropped in skipPlayback.
     */
    private val failures = HashMap<String, Int>()
    /**
     * Ids that reached STATE_READY at least once. recover uses it to report a track that never
     * started.
     */
    private val started = HashSet<String>()
    private var homeFeed: YtMusicRepository.HomeFeed? = null
    private var likedSongs: List<Song>? = null
    private var radioEditing = false
    /**
     * The media id autoplay last ran for. A timeline change on the same track does not restart the
     * listen, so this stays set and autoplay runs at most once per track.
     */
    private var autoplayFor: String? = null
    /**
     * The next item already warmed, so repeated timeline changes do not warm it again.
     */
    private var warmedNext: String? = null

    // The listen in progress: its song, when it began, and how long it has played.
    private var current: Song? = null
    /**
     * Wall-clock time at which the listen began; it is sent with ListenBrainz submissions.
     */
    private var listenStart = 0L
    /**
     * Playing time from stretches already closed by a pause.
     */
    private var playedMs = 0L
    /**
     * elapsedRealtime at which the current playing stretch began, or null while paused.
     */
    private var playingSince: Long? = null
    /**
     * Position as of the last tick, which runs every 500 ms while playing. finishListen and
     * STATE_ENDED report it in seconds.
     */
    private var lastPosition = 0L
    /**
     * Makes the "playing now" submission go out once per listen, not again on each resume.
     */
    private var nowPlayingSent = false
    private var tickJob: Job? = null
    private var lyricsJob: Job? = null

    /**
     * URIs outside the bitchord scheme pass through, with any headers swapIn stored for them. A
     * bitchord URI carries the video id as its last path segment. A stored resolution is reused;
     * otherwise the stream is resolved by blocking this thread. Any non-IOException is wrapped in
     * Unplayable so that it surfaces as an IOException the load policy below refuses to retry.
     */
    private val resolver = ResolvingDataSource.Resolver { spec ->
        val uri = spec.uri
        if (uri.scheme != "bitchord") return@Resolver spec.withAdditionalHeaders(streamHeaders[uri.toString()].orEmpty())
        val videoId = uri.lastPathSegment.orEmpty()
        val found = resolved[videoId] ?: runBlocking(TrackLog.about(videoId)) {
            runCatching { resolveForDataSpec(videoId, spec) }.getOrElse { throw it as? IOException ?: Unplayable("$videoId: $it") }
        }
        // Stored so that later opens of the same id, such as seeks, skip resolving.
        resolved[videoId] = found
        spec.buildUpon().setUri(found.url).setHttpRequestHeaders(found.headers).build()
    }

    // A track without a stream fails at once instead of being loaded again with back-off.
    private val loadErrors = object : DefaultLoadErrorHandlingPolicy() {
        // Returning C.TIME_UNSET makes Media3 treat the error as fatal, so onPlayerError fires at
        // once. Every other error keeps the default back-off.
        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
            if (info.exception is Unplayable) C.TIME_UNSET else super.getRetryDelayMsFor(info)
    }

    private val listener = object : Player.Listener {
        // Both item transitions and timeline changes go through onQueueOrTrack, which compares
        // media ids, so a changed queue or item metadata does not restart the listen.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = onQueueOrTrack()

        override fun onTimelineChanged(timeline: Timeline, reason: Int) = onQueueOrTrack()

        override fun onIsPlayingChanged(isPlaying: Boolean) = onPlaying(isPlaying)

        override fun onPlaybackStateChanged(playbackState: Int) {
            val id = player?.currentMediaItem?.mediaId ?: return
            if (playbackState == Player.STATE_READY) {
                started += id
                if (retryingMediaId == id) retryingMediaId = null
            }
            // finishListen runs before the tracker call and reports lastPosition from the last
            // tick, not the end position.
            if (playbackState == Player.STATE_ENDED) {
                finishListen()
                PlaybackTracker.onPlaybackFinished(lastPosition / 1000)
            }
        }

        override fun onPlayerError(error: PlaybackException) = recover(error)
    }

    override fun onCreate() {
        super.onCreate()
        // The player's data source comes from AudioCache.playbackFactory, so the cache is set up
        // before buildPlayer runs.
        AudioCache.init(this)
        val p = buildPlayer(audioFocus = true)
        p.addListener(listener)
        player = p
        // Taps on the session open the app's launch activity with the open-player extra. If no
        // launch intent exists, an empty Intent is used.
        val open = (packageManager.getLaunchIntentForPackage(packageName) ?: Intent()).putExtra(PlayerDeepLink.EXTRA_OPEN_PLAYER, true)
        mediaSession = MediaLibrarySession.Builder(this, p, MediaLibraryCallback())
            .setSessionActivity(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setCustomLayout(notificationButtons())
            .build()
        // updateLyricSubtitle writes the lyric line into the item's subtitle. With no line, the
        // artist shows.
        setMediaNotificationProvider(
            object : DefaultMediaNotificationProvider(this) {
                // The second line shows the lyric line being sung while there is one.
                override fun getNotificationContentText(metadata: MediaMetadata) = metadata.subtitle ?: metadata.artist
            },
        )
        scope.launch { SleepTimer.deadline.collectLatest { sleepTimerWatcher(this@PlaybackService, it) } }
        // take() clears the flow after reading it, so each link plays once. The flow then emits
        // null, which filterNotNull drops.
        scope.launch { MusicLink.pending.filterNotNull().collect { MusicLink.take()?.let { id -> playLink(id) } } }
        scope.launch { AppSettings.skipSilence.collect { player?.skipSilenceEnabled = it } }
        scope.launch {
            // distinctUntilChanged passes on only a changed filter result, so unrelated
            // re-emissions do not reconnect Discord.
            combine(AppSettings.discordToken, AppSettings.discordEnabled) { token, enabled -> ObserveDiscordTokenFilter()(token, enabled) }
                .distinctUntilChanged()
                .collect { ObserveDiscordTokenChanged(this@PlaybackService)(it) }
        }
        // Any change to one of these settings reaches the presence collector through the combined
        // flow below.
        val presenceSettings: List<Flow<Any>> = listOf(
            AppSettings.discordUseDetails, AppSettings.discordStatus, AppSettings.discordButton1Text, AppSettings.discordButton1Visible,
            AppSettings.discordButton2Text, AppSettings.discordButton2Visible, AppSettings.discordActivityType, AppSettings.discordActivityName,
        )
        scope.launch {
            combineTransform<Any, List<Any?>>(presenceSettings) { ObserveDiscordCombineEmitter()(this, it) }
                .collect(ObserveDiscordPlayingListCollector(this@PlaybackService))
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    override fun onDestroy() {
        // Runs first, while current and the timers still hold the listen, with stopping so the
        // listen ends where playing stopped.
        finishListen(stopping = true)
        val rpc = discordRpc
        val wasUp = discordPresenceUp
        // The close goes on background because scope is cancelled a few steps later.
        if (rpc != null) background.launch { closeDiscordRpcOnDestroy(wasUp, rpc) }
        mediaSession?.run {
            // Inside run, player is the session's player. It is the same object as the field,
            // since adoptPlayer updates both.
            player.release()
            release()
        }
        mediaSession = null
        player = null
        // Stops the tick loop, lyrics, autoplay and the flow collectors. Listens already launched
        // on background keep running.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Auditions are built with audioFocus false, so a muted audition neither takes focus nor
     * pauses on headphone unplug. adoptPlayer turns focus handling on once it takes over. Each
     * player gets its own fade processor, registered in transitions.
     */
    private fun buildPlayer(audioFocus: Boolean): ExoPlayer {
        val transition = TransitionFilterProcessor()
        val dataSource = ResolvingDataSource.Factory(AudioCache.playbackFactory(this, DefaultHttpDataSource.Factory()), resolver)
        return ExoPlayer.Builder(this, SilenceSkippingRenderersFactory(this, SpatialAudioProcessor(), transition))
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource).setLoadErrorHandlingPolicy(loadErrors))
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), audioFocus)
            .setHandleAudioBecomingNoisy(audioFocus)
            .build()
            .also {
                it.skipSilenceEnabled = AppSettings.skipSilence.value
                transitions[it] = transition
            }
    }

    /**
     * The stream for [videoId]: a pinned source's own track; else a substitute from a source
     * ranked above YouTube (one remembered ahead of play, or one looked up for [target]); else
     * YouTube's.
     */
    suspend fun resolveWithModulePriority(videoId: String, target: TrackMatcher.Target?): Resolved = supervisorScope {
        // A non-null track key means the item is a source's own track, which has no substitute or
        // YouTube fallback.
        if (SourceRegistry.parseTrackKey(videoId) != null) {
            val pinned = SourceResolver.pinnedStream(videoId) ?: throw Unplayable("$videoId: its source gave no stream")
            return@supervisorScope Resolved(pinned.url, pinned.headers)
        }
        // A stream chosen ahead of play is tried first. Its absence, or an error, becomes a failed
        // Result, not a thrown exception.
        val quick = runCatching { quickResolveIdentity(StreamChoice.recall(videoId) ?: error("nothing chosen ahead")) }
        // Lazy: the lookup starts only if quickResolveAwait starts or awaits it. It is cancelled
        // below either way, so no lookup outlives this call.
        val lookup = async(start = CoroutineStart.LAZY) { target?.let { lookupWithTimeout(it) } ?: error("no substitute") }
        // Order: the recalled choice, then whatever quickResolveAwait gets from both, then YouTube
        // through resolveFallback.
        val stream = quick.getOrNull() ?: runCatching { quickResolveAwait(quick, lookup) }.getOrNull()
        lookup.cancel()
        stream?.let { Resolved(it.url, it.headers) }
            ?: Resolved(resolveFallback(videoId).getOrElse { throw Unplayable("$videoId: ${it.message}") })
    }

    private fun onQueueOrTrack() {
        val p = player ?: return
        val item = p.currentMediaItem
        // When the media id is unchanged, for example after updateLyricSubtitle replaced the item,
        // the listen goes on. A null item ends the listen without starting another.
        if (item?.mediaId != current?.videoId) {
            finishListen()
            if (item != null) startListen(p, item)
        }
        maybeAutoplay(p)
        warmNext(p)
    }

    private fun startListen(p: ExoPlayer, item: MediaItem) {
        val song = toSong(item)
        current = song
        listenStart = System.currentTimeMillis()
        playedMs = 0
        // If the player is already playing, the stretch starts now, because onIsPlayingChanged
        // will not fire for it; otherwise onPlaying starts it.
        playingSince = if (p.isPlaying) SystemClock.elapsedRealtime() else null
        lastPosition = 0
        nowPlayingSent = false
        failures.clear()
        serviceLyrics = null
        autoplayFor = null
        // The like button follows the new track's like state.
        mediaSession?.setCustomLayout(notificationButtons())
        // An unparsable duration gives 0 ms.
        val durationMs = (TrackMatcher.secondsOf(song.durationText) ?: 0) * 1000L
        // The last track's lyrics must not land on this one.
        lyricsJob?.cancel()
        // Assigned after the cancel, so only the newest track's loader is kept.
        lyricsJob = scope.launch(Dispatchers.IO) { LyricsLoader(song, this@PlaybackService, durationMs).run() }
        if (isStreamed(song)) {
            // The analysis head's fetch resolves the stream first; the better-copy look waits for it.
            val firstPass = if (AudioCache.analysisHeadsInFlight.add(song.videoId)) {
                scope.launch(Dispatchers.IO) { requestAnalysisHead(song.videoId) }
            } else {
                null
            }
            scope.launch { swapInAwaitFirstPass(firstPass, this@PlaybackService, p) }
        }
        // Playing continues across an automatic transition without an isPlaying change, so the new
        // track is announced here.
        if (p.isPlaying) announce(p, song)
    }

    /** Ends the listen in progress: watch time, the listening record and ListenBrainz's listen. */
    private fun finishListen(stopping: Boolean = false) {
        val song = current ?: return
        current = null
        // Closed playing time plus the open stretch. For example, playedMs 30000 and a stretch
        // that began 10 s ago give 40000.
        val played = playedMs + (playingSince?.let { SystemClock.elapsedRealtime() - it } ?: 0)
        playingSince = null
        // The tracker is told even when nothing played; the record and ListenBrainz are skipped
        // below.
        PlaybackTracker.onTrackChanged(lastPosition / 1000)
        if (played <= 0) return
        val start = listenStart
        val duration = TrackMatcher.secondsOf(song.durationText)?.times(1000L)
        // The token is read before the launch, so the submission uses the setting as it was when
        // the listen ended.
        val token = AppSettings.listenBrainzToken.value
        background.launch {
            ListeningRecord.add(this@PlaybackService, played)
            if (token.isBlank()) return@launch
            // A service that stops ends the listen where playing stopped, not now.
            if (stopping) submitListenBrainzFinishedAction(token, song, start, start + played, duration)
            else submitListenBrainzFinished(token, song, start, duration)
        }
    }

    /**
     * Each call cancels the previous tick loop, so at most one runs. Playing starts a stretch,
     * announces and ticks every 500 ms. Pausing adds the stretch to playedMs, for example 12 s
     * playing then pause adds 12000.
     */
    private fun onPlaying(isPlaying: Boolean) {
        val p = player ?: return
        tickJob?.cancel()
        if (isPlaying) {
            playingSince = SystemClock.elapsedRealtime()
            current?.let { announce(p, it) }
            tickJob = scope.launch {
                while (true) {
                    tick(p)
                    delay(500)
                }
            }
            return
        }
        playingSince?.let { playedMs += SystemClock.elapsedRealtime() - it }
        playingSince = null
        val rpc = discordRpc
        if (rpc != null && discordPresenceUp) {
            discordPresenceUp = false
            scope.launch(Dispatchers.IO) { clearDiscordPresence(rpc) }
        }
    }

    private fun announce(p: ExoPlayer, song: Song) {
        PlaybackTracker.onPlaying(song.videoId)
        pushDiscordPresence(p)
        val token = AppSettings.listenBrainzToken.value
        // nowPlayingSent is reset only by startListen, so resuming the same track does not send
        // again.
        if (token.isNotBlank() && !nowPlayingSent) {
            nowPlayingSent = true
            val duration = TrackMatcher.secondsOf(song.durationText)?.times(1000L)
            val position = p.currentPosition
            background.launch { submitListenBrainzPlayingNowAction(token, song, position, duration) }
        }
    }

    private fun tick(p: ExoPlayer) {
        val id = p.currentMediaItem?.mediaId ?: return
        // finishListen and STATE_ENDED report this value, so it lags the true position by up to
        // 500 ms.
        lastPosition = p.currentPosition
        PlaybackTracker.onProgress(id, lastPosition / 1000)
        if (serviceLyrics != null) updateLyricSubtitle()
    }

    /** Tracks that stream from YouTube: not a download or device file, not a source's own track. */
    private fun isStreamed(song: Song) = song.localUri == null && SourceRegistry.parseTrackKey(song.videoId) == null

    /** When the last item plays, suggestions follow it (once per track, not while a radio is being built). */
    private fun maybeAutoplay(p: ExoPlayer) {
        val item = p.currentMediaItem ?: return
        // hasNextMediaItem follows the repeat mode, so with repeat-all it stays true and autoplay
        // does not run.
        if (radioEditing || !AppSettings.autoplay.value || p.hasNextMediaItem() || autoplayFor == item.mediaId) return
        autoplayFor = item.mediaId
        scope.launch { AutoplayLoader(p, this@PlaybackService, toSong(item), AUTOPLAY_COUNT).run() }
    }

    /** Warms the next track: its substitute or first bytes now, the queue after it a little later. */
    private fun warmNext(p: ExoPlayer) {
        // The next index follows the repeat and shuffle modes; C.INDEX_UNSET means no next item.
        val index = p.nextMediaItemIndex.takeIf { it != C.INDEX_UNSET } ?: return
        val item = p.getMediaItemAt(index)
        if (item.mediaId == warmedNext || !isStreamed(toSong(item))) return
        warmedNext = item.mediaId
        // Streamed ids from the next item on, at most three. For example, with the next index 4 of
        // 10, items 4 to 9 are filtered and the first three kept.
        val upcoming = (index until p.mediaItemCount).map { toSong(p.getMediaItemAt(it)) }.filter(::isStreamed).map { it.videoId }.take(3)
        val target = item.localConfiguration?.uri?.let(SourceResolver::targetIn)
        val active = SourceRegistry.activeForPlayback()
        // True when any active source ranks above the active YouTube source. With no YouTube
        // source, an empty config id is passed.
        val substitutable = SourceResolver.rankedAbove(active.firstOrNull { it.kind == SourceKind.YOUTUBE }?.configId.orEmpty(), active).isNotEmpty()
        scope.launch(Dispatchers.IO) { prefetchWarmUp(substitutable, target, target?.isVideo == true, item.mediaId, upcoming) }
    }

    private suspend fun playLink(videoId: String) {
        // The link's radio names the song; without it the song still plays, untitled.
        val song = YtMusicRepository.radio(videoId).getOrNull()?.firstOrNull { it.videoId == videoId } ?: Song(videoId, "", "", null)
        player?.run {
            setMediaItem(toMediaItem(song))
            prepare()
            play()
        }
    }

    /**
     * Position, duration and speed are read on the calling thread before the IO launch. Cancelling
     * the previous push keeps only the latest.
     */
    fun pushDiscordPresence(player: Player) {
        val rpc = discordRpc ?: return
        val song = player.currentMediaItem?.let(toSong) ?: return
        val position = player.currentPosition
        // While the duration is unknown, player.duration is C.TIME_UNSET, which is negative, so
        // this yields 0.
        val duration = player.duration.coerceAtLeast(0)
        val speed = player.playbackParameters.speed
        discordUpdateJob?.cancel()
        discordUpdateJob = scope.launch(Dispatchers.IO) {
            // Fully qualified because the member of the same name would otherwise be called.
            com.music.bitchord.playback.pushDiscordPresence(rpc, song, position, duration, speed)
            discordPresenceUp = true
        }
    }

    /** The notification's like button for the current track. */
    fun notificationButtons(): ImmutableList<CommandButton> {
        // A track without an override in LikeState shows as not liked.
        val liked = player?.currentMediaItem?.let { LikeState.overrides.value[it.mediaId] } == LikeStatus.LIKE
        return ImmutableList.of(
            CommandButton.Builder(if (liked) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
                .setDisplayName(getString(if (liked) R.string.remove_like else R.string.like))
                .setSessionCommand(SessionCommand(TOGGLE_LIKE, Bundle.EMPTY))
                .build(),
        )
    }

    /**
     * The override is set at once and the button redrawn before the request runs. likedSongs is
     * dropped so the browse tree fetches the list again. The previous status is passed with the
     * request.
     */
    private fun toggleLike() {
        val id = player?.currentMediaItem?.mediaId ?: return
        val previous = LikeState.overrides.value[id] ?: LikeStatus.INDIFFERENT
        val target = if (previous == LikeStatus.LIKE) LikeStatus.INDIFFERENT else LikeStatus.LIKE
        LikeState.set(id, target)
        likedSongs = null
        mediaSession?.setCustomLayout(notificationButtons())
        scope.launch { toggleFavoriteFromNotificationAction(id, target, previous, this@PlaybackService) }
    }

    /** Shows the lyric line being sung as the current item's subtitle, the notification's second line. */
    fun updateLyricSubtitle() {
        val p = player ?: return
        val item = p.currentMediaItem ?: return
        // The last line whose time has been reached, or null when it is blank or none has started.
        // For example, lines at 0, 5000 and 9000 ms at position 7000 give the 5000 line.
        val line = serviceLyrics?.lastOrNull { it.timeMs <= p.currentPosition }?.text?.takeIf { it.isNotBlank() }
        // Stops the 500 ms tick from replacing the item, and changing the timeline, when the line
        // is unchanged.
        if (item.mediaMetadata.subtitle?.toString() == line) return
        p.replaceMediaItem(p.currentMediaItemIndex, item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setSubtitle(line).build()).build())
    }

    fun createFolderItem(
        id: String,
        title: String,
        browsable: Boolean = true,
        playable: Boolean = false,
        folderType: Int = MediaMetadata.FOLDER_TYPE_MIXED,
    ): MediaItem = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setIsBrowsable(browsable).setIsPlayable(playable).setFolderType(folderType).build(),
        )
        .build()

    /** Stands in for a signed-in node while no account is signed in. */
    fun createLoginPromptItem(): MediaItem = MediaItem.Builder()
        .setMediaId("msg:login_required")
        .setMediaMetadata(MediaMetadata.Builder().setTitle(getString(R.string.sign_in_on_phone)).setIsBrowsable(false).setIsPlayable(false).build())
        .build()

    /** Asks Android Auto to show [item] as a grid tile. */
    fun withGridStyle(item: MediaItem): MediaItem {
        // Bundle(…) copies the extras, so the source item's bundle is left as it was.
        val extras = Bundle(item.mediaMetadata.extras ?: Bundle.EMPTY).apply { putInt("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT", 2) }
        return item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).build()).build()
    }

    /** Home, fetched once per service. */
    suspend fun cachedHomeFeed(): YtMusicRepository.HomeFeed? = homeFeed ?: YtMusicRepository.home().getOrNull().also { homeFeed = it }

    /** Liked songs, fetched again after the notification's like button changed them. */
    suspend fun cachedLikedSongs(): List<Song> =
        likedSongs ?: cachedLikedSongsSongs().orEmpty().also { if (it.isNotEmpty()) likedSongs = it }

    /**
     * A failed fetch gives an empty list, not null.
     */
    suspend fun fetchPlaylists(): List<ShelfItem> = playlistShelfItems().orEmpty()

    suspend fun fetchPlaylistSongs(playlistId: String): List<Song>? = playlistSongs(playlistId)

    suspend fun fetchBrowseSongs(browseId: String): List<Song>? = browseSongsById(browseId)

    suspend fun searchResultsFor(query: String): List<SearchResult>? = fetchSearchResults(query)

    private fun recover(error: PlaybackException) {
        val p = player ?: return
        val item = p.currentMediaItem ?: return
        val id = item.mediaId
        // Removing the resolution makes the next load of this id resolve afresh. The old URL, if
        // any, goes to the replay or recovery.
        val uri = resolved.remove(id)?.url?.let(Uri::parse)
        val attempts = (failures[id] ?: 0) + 1
        failures[id] = attempts
        // Unplayable is checked first. Media3 codes in the 3000s are parsing errors and those in
        // the 4000s are decoding errors; for example 3001 becomes malformed. Anything else counts
        // as network.
        val verdict = when {
            error.cause is Unplayable -> "unavailable"
            error.errorCode in 3000..3999 -> "malformed"
            error.errorCode in 4000..4999 -> "undecodable"
            else -> "network"
        }
        // Read before the launch, so the retry resumes from where the error hit.
        val position = p.currentPosition
        TrackLog.w("BitChord", "playback error ${error.errorCodeName}: ${error.cause?.message} ($verdict, attempt $attempts)", id)
        scope.launch {
            // A stream that would not parse is played once more from fresh bytes before anything else.
            if (verdict == "malformed" && attempts == 1) {
                replayAsManifest(uri, id, toMediaItem(toSong(item)), position)
            } else {
                // An unavailable or undecodable track is given up on at once; a network failure
                // only after MAX_ATTEMPTS. A malformed stream on its second failure falls here
                // too.
                val givingUp = verdict == "unavailable" || verdict == "undecodable" || attempts >= MAX_ATTEMPTS
                recoverFrom(uri, givingUp, verdict, error, id !in started, attempts, id, position)
            }
        }
    }

    /** Why a failing track is given up on; null leaves it where it is, as when the network is gone. */
    fun skipReason(verdict: String, error: PlaybackException?, neverStarted: Boolean, attempts: Int): String? =
        if (verdict == "network" && AppSettings.meteredConnection.value == null) {
            null
        } else {
            "$verdict after $attempts attempt(s)${if (neverStarted) ", never started" else ""}: ${error?.errorCodeName}"
        }

    suspend fun skipPlayback(mediaId: String, reason: String) {
        // Drops the count, so the id starts from zero if it is played again.
        failures.remove(mediaId)
        skipUnplayable(mediaId, reason)
    }

    /** Moves past [mediaId] to the next item, or stops at the queue's end; not once the listener moved on. */
    fun skipPastUnplayable(mediaId: String, reason: String) {
        val p = player ?: return
        // The skip is ignored if the listener has already moved to another item.
        if (p.currentMediaItem?.mediaId != mediaId) return
        TrackLog.w("BitChord", "skipped: $reason", mediaId)
        if (p.hasNextMediaItem()) {
            p.seekToNextMediaItem()
            // After an error the player is idle, so it must be prepared again before the next item
            // plays.
            p.prepare()
        } else {
            p.stop()
        }
    }

    suspend fun lookForBetterCopy(p: ExoPlayer) {
        val id = p.currentMediaItem?.mediaId ?: return
        // Passes the shelved copy for this id and the URI now playing, if one is resolved.
        LookForBetterCopy(QualityUpgrade.shelved(id), id, this, resolved[id]?.url?.let(Uri::parse))()
    }

    /** Takes the playing copy at [uri] as the one to beat and names the track for the look; false once [mediaId] stopped playing. */
    fun adoptCachedTrack(mediaId: String, uri: Uri, playingForSeconds: Int?): Boolean {
        // Returns false if the track changed, or if its URI gives no match target.
        val item = player?.currentMediaItem?.takeIf { it.mediaId == mediaId } ?: return false
        val target = item.localConfiguration?.uri?.let(SourceResolver::targetIn) ?: return false
        QualityUpgrade.offer(mediaId, target)
        TrackLog.d("BitChord", "looking for a better copy than ${AudioCache.rendition(uri)} (${playingForSeconds}s)", mediaId)
        return true
    }

    /**
     * Swaps [stream], a better copy of the playing [mediaId], in: auditioned muted beside the
     * track, it takes over with a crossfade when it plays, lasts as long and is bigger than the
     * cached copy; otherwise its rendition is dropped.
     */
    suspend fun swapIn(mediaId: String, stream: SourceStream) {
        val live = player ?: return
        val item = live.currentMediaItem?.takeIf { it.mediaId == mediaId } ?: return
        val url = stream.url
        // Stored before the audition is built, so the resolver adds these headers to the
        // audition's fetch.
        streamHeaders[url] = stream.headers
        warmUpgradedAudition(AudioCache.isFilled(Uri.parse(url)), url)
        val audition = buildPlayer(audioFocus = false)
        audition.volume = 0f
        // Starts at the live player's position, muted and without audio focus.
        audition.setMediaItem(item.buildUpon().setUri(url).build(), live.currentPosition)
        audition.prepare()
        audition.play()
        // Waits up to 15 s for STATE_READY or an error. A timeout leaves the audition as it is for
        // the verdict.
        withTimeoutOrNull(AUDITION_MS) {
            while (audition.playbackState != Player.STATE_READY && audition.playerError == null) delay(100)
        }
        // Read after the wait, so the swap point reflects where the live player is now.
        val at = SwapPoint(live.currentPosition, live.duration)
        val playing = resolved[mediaId]?.url?.let { AudioCache.rendition(Uri.parse(it)) }
        val agreed = auditionUpgradeVerdict(audition, at, stream) == Audition.AGREED &&
            (playing == null || RenditionComparator().compare(playing, AudioCache.rendition(Uri.parse(url))) < 0)
        // Also refused when the player was replaced or the track changed during the wait. An
        // agreed copy is then shelved for later; a refused one is dropped.
        if (!agreed || player !== live || live.currentMediaItem?.mediaId != mediaId) {
            releaseAudition(audition)
            transitions.remove(audition)
            if (agreed) QualityUpgrade.shelve(mediaId, stream) else swapInDiscardRendition(url)
            QualityUpgrade.settle(mediaId)
            return
        }
        swapInWarmRange(url)
        // The live player moved on during the wait, so the audition is aligned again just before
        // the crossfade.
        audition.seekTo(live.currentPosition)
        CrossfadeAdoptReference(this)(live, audition)
        // Later loads of this id use the new stream. The replaced URL is kept for the discard
        // below.
        val replaced = resolved.put(mediaId, Resolved(url, stream.headers))?.url
        val kept = upgradeAgreedWatcher(this, at.duration, mediaId)
        QualityUpgrade.settle(mediaId)
        // Once the crossfade is over, the copy that lost goes: the old one, or a better copy whose length disagrees.
        delay(CROSSFADE_MS)
        // If the watcher rejects the new copy, the new copy is discarded; otherwise the replaced
        // one is, if there was one.
        if (!kept) upgradeDiscardWatcher(Uri.parse(url)) else replaced?.let { discardCachedAudio(Uri.parse(it)) }
    }

    /** AGREED when [audition] plays and lasts [duration] within 3 s ([stream]'s own length while the player's is unknown). */
    fun auditionVerdict(audition: ExoPlayer, duration: Long, stream: SourceStream): Audition {
        // Uses the player's duration when known, which is positive; else the stream's own seconds.
        // With neither, the audition is declined.
        val length = audition.duration.takeIf { it > 0 } ?: stream.durationSec?.times(1000L) ?: return Audition.DECLINED
        val plays = audition.playbackState == Player.STATE_READY && audition.playerError == null
        // For example, a track of 202500 ms agrees with 200000 (2500 apart) but not with 198000
        // (4500 apart). A track duration of 0 or less always declines.
        return if (plays && duration > 0 && abs(length - duration) <= 3000) Audition.AGREED else Audition.DECLINED
    }

    /** Hands the session to [incoming], which plays the current track, with [outgoing]'s queue around it, crossfading. */
    fun adoptPlayer(outgoing: ExoPlayer, incoming: ExoPlayer) {
        val index = outgoing.currentMediaItemIndex
        // The incoming player holds only the current track. Earlier items go in front and later
        // ones after it, so it ends up at the same index. For example, with 5 items and index 2,
        // items 0 and 1 go first and items 3 and 4 last.
        incoming.addMediaItems(0, (0 until index).map(outgoing::getMediaItemAt))
        incoming.addMediaItems((index + 1 until outgoing.mediaItemCount).map(outgoing::getMediaItemAt))
        incoming.repeatMode = outgoing.repeatMode
        incoming.shuffleModeEnabled = outgoing.shuffleModeEnabled
        // Passing true makes the incoming player, built without focus, take over focus handling.
        incoming.setAudioAttributes(outgoing.audioAttributes, true)
        // The processor drops to silence at once and fades up while the outgoing player fades down
        // over the same CROSSFADE_MS.
        transitions[incoming]?.fadeTo(0f, 0)
        incoming.volume = 1f
        transitions[incoming]?.fadeTo(1f, CROSSFADE_MS)
        transitions[outgoing]?.fadeTo(0f, CROSSFADE_MS)
        // The listener moves over so that only the active player drives listens and recovery.
        outgoing.removeListener(listener)
        incoming.addListener(listener)
        player = incoming
        mediaSession?.player = incoming
        // The outgoing player is released only after its fade has finished.
        scope.launch {
            delay(CROSSFADE_MS)
            outgoing.release()
            transitions.remove(outgoing)
        }
    }

    inner class MediaLibraryCallback : MediaLibrarySession.Callback {
        /**
         * Bridges a coroutine to a ListenableFuture on the main scope. Any exception from block
         * fails the future instead of escaping.
         */
        private fun <T> future(block: suspend () -> T): ListenableFuture<T> =
            SettableFuture.create<T>().also { f -> scope.launch { runCatching { block() }.fold({ f.set(it) }, { f.setException(it) }) } }

        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            // The three custom actions are added to the default commands, so controllers may send
            // them.
            listOf(TOGGLE_LIKE, RADIO_BEGIN, RADIO_COMMIT).forEach { commands.add(SessionCommand(it, Bundle.EMPTY)) }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(commands.build()).build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                TOGGLE_LIKE -> toggleLike()
                // RADIO_BEGIN and RADIO_COMMIT bracket the building of a radio. Autoplay is held
                // off between them, and the commit clears the suggestion history and checks
                // autoplay again.
                RADIO_BEGIN -> radioEditing = true
                RADIO_COMMIT -> {
                    radioEditing = false
                    sessionSongHistory.clear()
                    player?.let(::maybeAutoplay)
                }
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // The root is answered at once; the warm-up runs in the background.
            scope.launch { warmLibraryRoot() }
            return Futures.immediateFuture(libraryItemResult("root"))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ) = future {
            // A page past the last is empty, so a browser's paging ends.
            loadChildren(parentId, params).let { r -> r.value?.let { LibraryResult.ofItemList(it.chunked(pageSize).getOrElse(page) { emptyList() }, params) } ?: r }
        }

        override fun onGetItem(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String) =
            Futures.immediateFuture(libraryItemResult(mediaId))

        override fun onSearch(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, params: LibraryParams?) =
            future { searchSongs(query, session, browser, params) }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ) = future { searchPage(query, page, pageSize, params) }

        /**
         * Added items are resolved through resolveAddedMediaItems before they reach the player.
         */
        override fun onAddMediaItems(mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>) =
            future { resolveAddedMediaItems(mediaItems).toMutableList() }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ) = future { setMediaItemsWithStart(mediaItems, startIndex, startPositionMs) }

        override fun onPlaybackResumption(mediaSession: MediaSession, controller: MediaSession.ControllerInfo) =
            future { playbackResumption() }

        /**
         * Queue items for what a controller asked to play: a folder's or playlist's songs, the
         * tracks of a voice search, or each song rebuilt from its fields (from the browse tree's
         * cache when only its id came along).
         */
        suspend fun resolveMediaItems(mediaItems: List<MediaItem>): List<MediaItem> = mediaItems.flatMap { item ->
            val id = item.mediaId
            // Checked in order: an empty id with a query is a voice search, and the fixed ids and
            // prefixes come before the fallbacks. An id-only item missing from songCache is
            // dropped.
            val query = item.requestMetadata.searchQuery
            when {
                id.isEmpty() && query != null -> searchTracks(query).orEmpty()
                id == "recents" -> cachedRecentsSongs().orEmpty()
                // Quick picks leave out songs already in recents.
                id == "quick_picks" -> cachedQuickPicksSongs(cachedRecentsSongs().orEmpty().mapTo(HashSet()) { it.videoId }).orEmpty()
                id == "liked" -> cachedLikedSongs()
                id == "playlists" -> firstPlaylistSongs().orEmpty()
                id.startsWith("playlist:") -> browsePlaylistSongs(id.removePrefix("playlist:")).orEmpty()
                id.startsWith("browse:") -> browseSongsOf(id.removePrefix("browse:")).orEmpty()
                item.mediaMetadata.title == null -> listOfNotNull(songCache[id])
                else -> listOf(toSong(item))
            }.map(toMediaItem)
        }
    }

    companion object {
        /**
         * Custom action strings; each controller has to send exactly these. onConnect offers them.
         */
        const val TOGGLE_LIKE = "com.music.bitchord.TOGGLE_LIKE"
        const val RADIO_BEGIN = "com.music.bitchord.RADIO_BEGIN"
        const val RADIO_COMMIT = "com.music.bitchord.RADIO_COMMIT"
        private const val AUTOPLAY_COUNT = 10
        /**
         * recover gives up on a network failure at this attempt count.
         */
        private const val MAX_ATTEMPTS = 3
        /**
         * The longest swapIn waits for an audition to become ready.
         */
        private const val AUDITION_MS = 15_000L
        /**
         * Used both as the fade length and as the delay before the losing player or copy is
         * released.
         */
        private const val CROSSFADE_MS = 1_500L
    }
}

/** A better copy of [mediaId], matched to [playingSeconds] when the length is known. */
internal suspend fun better(mediaId: String, playingSeconds: Int?): SourceStream? = BetterCopyLookup(mediaId, playingSeconds).run()

internal suspend fun playingSeconds(service: PlaybackService, mediaId: String): Int = PlayingSecondsReader(service, mediaId).run()

/** Caches the first MiB of [videoId]'s YouTube stream; a failure only costs the warm-up. */
internal suspend fun warmCacheBytes(videoId: String) {
    // Any failure, including failing to resolve the URL, is logged at debug level and swallowed.
    runCatching { AudioCache.warmRange(Uri.parse(streamUrlWithTimeout(videoId)), 0L, 1_048_576L) }
        .onFailure { TrackLog.d("BitChord", "byte warm-up skipped: ${it.message}", videoId) }
}

/** Warms the queue from [next] on (see [AudioCache.prefetchQueue]). */
internal fun queueWarmUp(videoIds: List<String>, next: String, substitute: SourceStream?, cacheBytes: Boolean) {
    TrackLog.d("BitChord", "warming the queue from $next (substitute: ${substitute != null}, bytes: $cacheBytes)", next)
    // Called after the log line, with the ids, the substitute and the bytes flag passed on
    // unchanged.
    AudioCache.prefetchQueue(videoIds, substitute, cacheBytes)
}
