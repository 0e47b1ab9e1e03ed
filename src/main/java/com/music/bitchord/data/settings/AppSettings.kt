/*
 * Holds every user setting as a Pref: each Pref registers itself in all when constructed, exposes
 * a MutableStateFlow seeded with its default, and writes through to SharedPreferences on set. The
 * object's property initializers create the Prefs, so all is filled before init runs; init then
 * opens the "settings" file, loads each Pref in turn and watches the default network to keep
 * meteredConnection current. Setters update the flow at once and save in the background; calling
 * one before init throws, since prefs is a lateinit.
 */
package com.music.bitchord.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.music.bitchord.data.lyrics.LyricsSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's settings, each a [StateFlow] persisted in SharedPreferences. [init] (run by the
 * app's start) loads them; before it every setting reads its default.
 */
object AppSettings {
    /**
     * Assigned only by init; load and set both read it, so neither may run earlier.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Must stay above every Pref property: Kotlin runs an object's initializers top to bottom, and
     * each Pref adds itself here from its init block, so a list declared later would still be null
     * at that point.
     */
    private val all = mutableListOf<Pref<*>>()

    /** One persisted setting: its flow, and how it is read from and written to [prefs]. */
    private class Pref<T>(
        val key: String,
        val default: T,
        val read: SharedPreferences.(String) -> T?,
        val write: SharedPreferences.Editor.(String, T) -> Unit,
    ) {
        // Starts at the default, which is what every reader sees until init loads the stored
        // value.
        val flow = MutableStateFlow(default)

        init {
            // Registration lets init load every setting without naming it.
            all += this
        }

        fun load() {
            // A key never written gives the default, as does a stored value that read maps to
            // null, e.g. a choice name that no enum entry has.
            flow.value = if (prefs.contains(key)) prefs.read(key) ?: default else default
        }

        fun set(value: T) {
            flow.value = value
            // The flow changes first, so collectors see the new value at once; Editor.apply writes
            // to disk in the background and reports no failure.
            prefs.edit().apply { write(key, value) }.apply()
        }
    }

    /**
     * Typed factories: each pairs a SharedPreferences getter with the matching putter for one key.
     */
    private fun bool(key: String, default: Boolean) =
        Pref(key, default, { getBoolean(it, default) }, { k, v -> putBoolean(k, v) })

    /**
     * Unlike the other factories, the getter here passes null rather than the default, leaving the
     * fallback to load.
     */
    private fun string(key: String, default: String) =
        Pref(key, default, { getString(it, null) }, { k, v -> putString(k, v) })

    private fun int(key: String, default: Int) =
        Pref(key, default, { getInt(it, default) }, { k, v -> putInt(k, v) })

    private fun long(key: String, default: Long) =
        Pref(key, default, { getLong(it, default) }, { k, v -> putLong(k, v) })

    // Stored by name; a name no entry has any more reads as the default.
    private inline fun <reified E : Enum<E>> choice(key: String, default: E) =
        Pref(key, default, { k -> getString(k, null)?.let { n -> enumValues<E>().firstOrNull { it.name == n } } }, { k, v -> putString(k, v.name) })

    /**
     * Splits the stored text on commas and keeps only names some LyricsSource has, in their stored
     * order; e.g. "NETEASE,GONE,LRCLIB" gives [NETEASE, LRCLIB]. Nothing stored gives null.
     */
    private fun sources(stored: String?): List<LyricsSource>? =
        stored?.split(',')?.mapNotNull { n -> LyricsSource.entries.firstOrNull { it.name == n } }

    /**
     * Written as names joined by commas, so a list reads back in the order it was saved.
     */
    private fun sourceList(key: String, default: List<LyricsSource>) =
        Pref(key, default, { sources(getString(it, null)) }, { k, v -> putString(k, v.joinToString(",") { it.name }) })

    /**
     * The set goes through the same string form, and toSet drops any repeated name on read.
     */
    private fun sourceSet(key: String, default: Set<LyricsSource>) =
        Pref(key, default, { sources(getString(it, null))?.toSet() }, { k, v -> putString(k, v.joinToString(",") { it.name }) })

    private val _themeMode = choice("theme_mode", ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode.flow

    private val _highPerformanceMode = bool("high_performance_mode", false)
    val highPerformanceMode: StateFlow<Boolean> = _highPerformanceMode.flow

    /** The refresh rate (Hz) high performance mode asks the display for. */
    private val _performanceRefreshRate = int("performance_refresh_rate", 120)
    val performanceRefreshRate: StateFlow<Int> = _performanceRefreshRate.flow

    private val _liquidGlass = bool("liquid_glass", true)
    val liquidGlass: StateFlow<Boolean> = _liquidGlass.flow

    private val _reduceDynamicBlur = bool("reduce_dynamic_blur", false)
    val reduceDynamicBlur: StateFlow<Boolean> = _reduceDynamicBlur.flow

    private val _reduceAnimation = bool("reduce_animation", false)
    val reduceAnimation: StateFlow<Boolean> = _reduceAnimation.flow

    /**
     * 512 MiB by default: 512 × 1024 × 1024 = 536,870,912 bytes, computed as a Long from the 512L.
     */
    private val _audioCacheLimitBytes = long("audio_cache_limit_bytes", 512L * 1024 * 1024)
    val audioCacheLimitBytes: StateFlow<Long> = _audioCacheLimitBytes.flow

    private val _autoplay = bool("autoplay", true)
    val autoplay: StateFlow<Boolean> = _autoplay.flow

    private val _dontRepeatSuggestions = bool("dont_repeat_suggestions", true)
    val dontRepeatSuggestions: StateFlow<Boolean> = _dontRepeatSuggestions.flow

    /** Float PCM output, so lossless streams keep their depth; read when the player is built. */
    private val _floatOutput = bool("float_output", false)
    val floatOutput: StateFlow<Boolean> = _floatOutput.flow

    private val _skipSilence = bool("skip_silence", false)
    val skipSilence: StateFlow<Boolean> = _skipSilence.flow

    /** Wider stereo image for the player's output. */
    private val _spatialAudio = bool("spatial_audio", false)
    val spatialAudio: StateFlow<Boolean> = _spatialAudio.flow

    private val _downloadQuality = choice("download_quality", DownloadQuality.HIGH)
    val downloadQuality: StateFlow<DownloadQuality> = _downloadQuality.flow

    /**
     * Every source is enabled by default; this set says which are asked, and lyricsSourceOrder in
     * what order.
     */
    private val _lyricsSources = sourceSet("lyrics_sources", LyricsSource.entries.toSet())
    val lyricsSources: StateFlow<Set<LyricsSource>> = _lyricsSources.flow

    /**
     * Defaults to the enum's declared order: LRCLIB, NETEASE, YOUTUBE_MUSIC.
     */
    private val _lyricsSourceOrder = sourceList("lyrics_source_order", LyricsSource.entries)
    val lyricsSourceOrder: StateFlow<List<LyricsSource>> = _lyricsSourceOrder.flow

    private val _prioritizeSyllableSync = bool("prioritize_syllable_sync", false)
    val prioritizeSyllableSync: StateFlow<Boolean> = _prioritizeSyllableSync.flow

    /**
     * Persisted as plain strings in the same private preferences file as every other setting.
     */
    private val _lastfmApiKey = string("lastfm_api_key", "")
    val lastfmApiKey: StateFlow<String> = _lastfmApiKey.flow

    private val _lastfmSecret = string("lastfm_secret", "")
    val lastfmSecret: StateFlow<String> = _lastfmSecret.flow

    /**
     * These three have no public flow; they are read and written through the properties below.
     */
    private val _lastfmSessionKey = string("lastfm_session_key", "")
    private val _lastfmUsername = string("lastfm_username", "")
    private val _lastfmEnabled = bool("lastfm_enabled", false)

    // The property forms store through the setters; their JVM setters are renamed so they do
    // not clash with the setter functions.
    var lastfmSessionKey: String
        get() = _lastfmSessionKey.flow.value
        @JvmName("assignLastfmSessionKey") set(value) = setLastfmSessionKey(value)

    var lastfmUsername: String
        get() = _lastfmUsername.flow.value
        @JvmName("assignLastfmUsername") set(value) = setLastfmUsername(value)

    var lastfmEnabled: Boolean
        get() = _lastfmEnabled.flow.value
        @JvmName("assignLastfmEnabled") set(value) = setLastfmEnabled(value)

    private val _listenBrainzPrimaryArtistOnly = bool("listenbrainz_primary_artist_only", false)
    val listenBrainzPrimaryArtistOnly: StateFlow<Boolean> = _listenBrainzPrimaryArtistOnly.flow

    /** The ListenBrainz user token; blank sends no listens. */
    private val _listenBrainzToken = string("listenbrainz_token", "")
    val listenBrainzToken: StateFlow<String> = _listenBrainzToken.flow

    private val _discordEnabled = bool("discord_enabled", true)
    val discordEnabled: StateFlow<Boolean> = _discordEnabled.flow

    private val _discordToken = string("discord_token", "")
    val discordToken: StateFlow<String> = _discordToken.flow

    private val _discordInfoDismissed = bool("discord_info_dismissed", false)
    val discordInfoDismissed: StateFlow<Boolean> = _discordInfoDismissed.flow

    private val _discordUseDetails = bool("discord_use_details", true)
    val discordUseDetails: StateFlow<Boolean> = _discordUseDetails.flow

    private val _discordStatus = string("discord_status", "online")
    val discordStatus: StateFlow<String> = _discordStatus.flow

    private val _discordButton1Text = string("discord_button1_text", "Listen on YouTube Music")
    val discordButton1Text: StateFlow<String> = _discordButton1Text.flow

    private val _discordButton1Visible = bool("discord_button1_visible", true)
    val discordButton1Visible: StateFlow<Boolean> = _discordButton1Visible.flow

    private val _discordButton2Text = string("discord_button2_text", "BitChord")
    val discordButton2Text: StateFlow<String> = _discordButton2Text.flow

    private val _discordButton2Visible = bool("discord_button2_visible", false)
    val discordButton2Visible: StateFlow<Boolean> = _discordButton2Visible.flow

    /** Discord's activity type number: 2 is "Listening to". */
    private val _discordActivityType = int("discord_activity_type", 2)
    val discordActivityType: StateFlow<Int> = _discordActivityType.flow

    private val _discordActivityName = string("discord_activity_name", "BitChord")
    val discordActivityName: StateFlow<String> = _discordActivityName.flow

    /** The music sources' configs as JSON, in the user's order; SourceRegistry reads it. */
    private val _musicSources = string("music_sources", "")
    val musicSources: StateFlow<String> = _musicSources.flow

    /**
     * Null until init reads the active network, and again whenever the default network is lost.
     */
    private val _meteredConnection = MutableStateFlow<Boolean?>(null)

    /** Whether the active network is metered; null while there is none. Not persisted. */
    val meteredConnection: StateFlow<Boolean?> = _meteredConnection.asStateFlow()

    /** Loads every setting from the app's preferences and starts following the network. */
    fun init(context: Context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The loads must come after prefs is assigned, since load reads it; each flow then moves
        // from its default to the stored value.
        all.forEach { it.load() }
        // Without a connectivity service the settings still load, but meteredConnection stays
        // null.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        // A network lacking NOT_METERED counts as metered; e.g. caps without that capability give
        // true, and null caps give null.
        fun metered(caps: NetworkCapabilities?) =
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)?.not()
        // Seeds the value before the callback is registered, from the active network's
        // capabilities; no active network gives null.
        _meteredConnection.value = metered(connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) })
        // Follows the system default network, so a switch from Wi-Fi to mobile data reaches the
        // value through onCapabilitiesChanged.
        connectivity.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    _meteredConnection.value = metered(caps)
                }

                override fun onLost(network: Network) {
                    // Losing the default network clears the value to null rather than leaving the
                    // last reading in place.
                    _meteredConnection.value = null
                }
            },
        )
    }

    fun setLyricsSources(sources: Set<LyricsSource>) = _lyricsSources.set(sources)

    fun setLyricsSourceOrder(order: List<LyricsSource>) = _lyricsSourceOrder.set(order)

    fun setPrioritizeSyllableSync(enabled: Boolean) = _prioritizeSyllableSync.set(enabled)

    /** Every source enabled, in the default order. */
    fun resetLyricsSourceSettings() {
        // Each default is written back to prefs as well as to the flow, so the reset survives a
        // restart.
        _lyricsSources.set(_lyricsSources.default)
        _lyricsSourceOrder.set(_lyricsSourceOrder.default)
    }

    /**
     * Shares its storage with the lastfmSessionKey property, which calls this setter.
     */
    fun setLastfmSessionKey(key: String) = _lastfmSessionKey.set(key)

    fun setLastfmUsername(name: String) = _lastfmUsername.set(name)

    fun setLastfmEnabled(enabled: Boolean) = _lastfmEnabled.set(enabled)

    /**
     * Takes the whole JSON text as given; nothing here parses or checks it.
     */
    fun setMusicSources(json: String) = _musicSources.set(json)

    fun setDownloadQuality(quality: DownloadQuality) = _downloadQuality.set(quality)

    fun setDiscordInfoDismissed(dismissed: Boolean) = _discordInfoDismissed.set(dismissed)

    fun setThemeMode(mode: ThemeMode) = _themeMode.set(mode)

    fun setHighPerformanceMode(enabled: Boolean) = _highPerformanceMode.set(enabled)

    /**
     * Any Int is stored as given; no range is enforced here.
     */
    fun setPerformanceRefreshRate(hz: Int) = _performanceRefreshRate.set(hz)

    fun setLiquidGlass(enabled: Boolean) = _liquidGlass.set(enabled)

    fun setReduceDynamicBlur(enabled: Boolean) = _reduceDynamicBlur.set(enabled)

    fun setReduceAnimation(enabled: Boolean) = _reduceAnimation.set(enabled)

    /**
     * The byte limit is likewise stored unchecked.
     */
    fun setAudioCacheLimitBytes(bytes: Long) = _audioCacheLimitBytes.set(bytes)

    fun setAutoplay(enabled: Boolean) = _autoplay.set(enabled)

    fun setDontRepeatSuggestions(enabled: Boolean) = _dontRepeatSuggestions.set(enabled)

    fun setLastfmApiKey(key: String) = _lastfmApiKey.set(key)

    fun setLastfmSecret(secret: String) = _lastfmSecret.set(secret)

    fun setListenBrainzToken(token: String) = _listenBrainzToken.set(token)

    fun setDiscordToken(token: String) = _discordToken.set(token)

    fun setDiscordEnabled(enabled: Boolean) = _discordEnabled.set(enabled)

    /** Forgets the Discord token, which disconnects the presence. */
    fun clearDiscordAccount() = _discordToken.set("")
}
