package com.music.bitchord.data

import android.content.Context
import com.music.bitchord.data.innertube.Innertube
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The Google sessions signed in on this device, kept as JSON in the app's preferences. The active
 * session's cookie is the one [Innertube.cookie] sends; a session's profiles are its channels.
 */
class AuthStore(context: Context) {
    @Serializable
    data class Profile(val profileId: String, val name: String, val email: String, val thumbnailUrl: String?)

    @Serializable
    data class Session(
        val accountId: String,
        val cookie: String,
        val name: String,
        val email: String,
        val profiles: List<Profile>,
    )

    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    var sessions: List<Session> = prefs.getString("sessions", null)?.let { Json.decodeFromString<List<Session>>(it) }.orEmpty()
        private set

    var activeAccountId: String? = prefs.getString("active", null)
        private set

    val active: Session? get() = sessions.firstOrNull { it.accountId == activeAccountId }

    /** Stores [session] in place of the one with its account id; [makeActive] also signs in with it. */
    fun upsertSession(session: Session, makeActive: Boolean) {
        val at = sessions.indexOfFirst { it.accountId == session.accountId }
        sessions = if (at < 0) sessions + session else sessions.toMutableList().also { it[at] = session }
        if (makeActive) {
            activeAccountId = session.accountId
            Innertube.cookie = session.cookie
        }
        prefs.edit().putString("sessions", Json.encodeToString(sessions)).putString("active", activeAccountId).apply()
    }
}
