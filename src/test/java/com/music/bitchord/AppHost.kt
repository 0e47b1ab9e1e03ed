package com.music.bitchord

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaLibraryService
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.playback.PlaybackService
import com.music.bitchord.ui.MainViewModel
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/**
 * MainActivity under Robolectric beside the bound playback service, against the stand-in server.
 * Fake time moves only in [pump]; the screen is read and tapped through its semantics.
 */
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val activityController = Robolectric.buildActivity(MainActivity::class.java)
    val service: PlaybackService
    val activity: MainActivity get() = activityController.get()
    val viewModel: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

    init {
        StandInServer.start()
        resumeComposeDispatcher()
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // Robolectric's audio sink ends a song at once; repeating it keeps the queue in place.
        service.player!!.repeatMode = Player.REPEAT_MODE_ONE
        val component = ComponentName(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
        activityController.setup()
        // As the login page hands over the stand-in account's cookie.
        viewModel.signIn("SAPISID=standin/abc; SID=standin")
        until { viewModel.account.value }
    }

    fun close() {
        activityController.pause().stop().destroy()
        service.onDestroy()
        Innertube.cookie = null
        // Compose's main dispatcher outlives the test: the frames it asked for must run now, or
        // it would wait for them forever once Robolectric clears the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Moves fake time on in 10 ms steps; Compose lays out in a draw pass that Robolectric leaves out, so that runs here. */
    fun pump(fakeMs: Int) = repeat(fakeMs / 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        Thread.sleep(1)
    }

    /** Pumps until [value] gives something, for up to 20 s of real time (the stand-in answers on other threads). */
    fun <T : Any> until(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            pump(10)
        }
        error("timed out; on screen: ${texts()}")
    }

    fun queue() = service.player!!.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId } }

    private fun roots(view: View): List<ViewRootForTest> =
        if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.children?.flatMap(::roots)?.toList().orEmpty()

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::tree)

    private fun nodes() = roots(activity.window.decorView).flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun labels(node: SemanticsNode) = texts(node) + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts() = nodes().flatMap(::texts)

    fun shows(label: String) = nodes().any { label in labels(it) }

    fun waitFor(label: String, present: Boolean = true) = until { (shows(label) == present).takeIf { it } }

    private fun clickable(node: SemanticsNode) = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }

    /** Taps what shows [label]; with [row], the one inside the row that shows that text. */
    fun click(label: String, row: String? = null) {
        val target = until {
            val scope = if (row == null) nodes() else nodes().firstOrNull { row in labels(it) }?.let(::clickable)?.let(::tree).orEmpty()
            scope.filter { label in labels(it) }.firstNotNullOfOrNull(::clickable)
        }
        target.config[SemanticsActions.OnClick].action!!()
        pump(200)
    }

    /** Drags a finger in ten steps from the last thing that shows [from] to the last that shows [to]. */
    fun drag(from: String, to: String) {
        val (a, b) = listOf(from, to).map { l -> until { nodes().lastOrNull { l in labels(it) } }.boundsInWindow.center }
        val down = SystemClock.uptimeMillis()
        for (i in 0..10) {
            val p = a + (b - a) * (i / 10f)
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0))
            pump(20)
        }
    }

    /** Types [text] into the text field on screen and, with [submit], runs its keyboard action. */
    fun type(text: String, submit: Boolean = false) {
        until { nodes().firstOrNull { SemanticsActions.SetText in it.config } }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        pump(200)
        if (submit) nodes().first { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!()
        pump(200)
    }
}

/**
 * Compose's UI dispatcher is one per process. A dispatch that a former test scheduled and that
 * Robolectric's looper reset between tests dropped would leave it waiting forever, so its pending
 * work is run here, which also clears its scheduled marks.
 */
internal fun resumeComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val type = AndroidUiDispatcher::class.java
    type.getMethod("access\$performTrampolineDispatch", type).invoke(null, dispatcher)
    type.getMethod("access\$performFrameDispatch", type, Long::class.java).invoke(null, dispatcher, System.nanoTime())
}
