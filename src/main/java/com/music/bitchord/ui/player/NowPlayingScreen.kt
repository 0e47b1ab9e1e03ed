/*
 * Shows the current track's artwork, title, artist, play/pause, volume and actions over the
 * artwork backdrop, with lyrics and queue panes stacked inside the artwork band. The player's
 * position is polled into state every 100 ms, and that value picks the lyric line that is lit and
 * scrolled to. The queue pane's visibility follows queueSlide, which drags move directly and which
 * an effect snaps to 0 or 1 whenever queueOpen or the release counter changes. A sleep-timer sheet
 * and the volume slider sit outside the band, and the slider mirrors the system music stream
 * through a settings observer.
 */
package com.music.bitchord.ui.player

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.*
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.session.MediaController
import com.music.bitchord.R
import com.music.bitchord.data.lyrics.LyricLine
import com.music.bitchord.data.model.Song
import com.music.bitchord.playback.SleepTimer
import com.music.bitchord.playback.toSong
import com.music.bitchord.ui.MainViewModel
import com.music.bitchord.ui.components.ArtworkBackdrop
import com.music.bitchord.ui.components.Sheet
import com.music.bitchord.ui.components.SheetItem
import com.music.bitchord.ui.haptics.rememberHaptics
import com.music.bitchord.ui.screens.Artwork
import com.music.bitchord.ui.screens.ItemRow
import com.music.bitchord.ui.theme.themeArtworkPalette
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * The now-playing screen of [controller]'s current track; [tick] changes with every player event.
 * The queue and lyrics panes cover the artwork, and dragging up on the artwork pulls the queue in.
 * The screen stays on while a track plays; [onClose] is null where the player is docked.
 */
@Composable
fun NowPlayingScreen(
    controller: MediaController,
    tick: Int,
    viewModel: MainViewModel,
    onMenu: (Song) -> Unit,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // The song is rebuilt only when tick changes; with no current item the screen draws nothing at
    // all.
    val song = remember(tick) { controller.currentMediaItem?.toSong() } ?: return
    var position by remember { mutableLongStateOf(0L) }
    // Keyed on the controller, so a new controller restarts the poll and leaving the screen
    // cancels it; the position shown lags by at most about 100 ms.
    LaunchedEffect(controller) {
        while (true) {
            position = controller.currentPosition
            delay(100)
        }
    }
    // Media3 reports a negative duration while it is unknown, so lyrics load only once it is
    // positive, and keying on duration reruns the effect when it becomes known.
    val duration = controller.duration
    LaunchedEffect(song.videoId, duration) { if (duration > 0) viewModel.loadLyricsFor(song, duration) }
    val view = LocalView.current
    // The effect stays in composition only while playing, so when playback stops it leaves and the
    // disposable it returned for the same view is run.
    if (controller.isPlaying) {
        DisposableEffect(view) {
            view.keepScreenOn = true
            PlayerKeepScreenOnDisposable(view)
        }
    }
    // queueSlide is 0 when the queue is hidden and 1 when fully in, and queueOpen is the side it
    // settles on. The band's coordinates and its root-space top and bottom are kept for the
    // gesture, and queueReleased is a counter whose every change reruns the settling effect even
    // when queueOpen stays the same.
    val queueSlide = remember { mutableFloatStateOf(0f) }
    val queueOpen = remember { mutableStateOf(false) }
    val lyricsOpen = remember { mutableStateOf(false) }
    val sleepOpen = remember { mutableStateOf(false) }
    // A non-null deadline means a timer is running; it decides whether the sheet offers turning it
    // off.
    val sleepDeadline by SleepTimer.deadline.collectAsStateWithLifecycle()
    val band = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val bandTop = remember { mutableFloatStateOf(0f) }
    val bandBottom = remember { mutableFloatStateOf(0f) }
    val queueDragging = remember { mutableStateOf(false) }
    val queueReleased = remember { mutableIntStateOf(0) }
    val haptics = rememberHaptics()
    val lines by viewModel.lyrics.collectAsStateWithLifecycle()
    val lyricsChecked by viewModel.lyricsChecked.collectAsStateWithLifecycle()
    // A released drag settles the queue fully open or closed.
    LaunchedEffect(queueOpen.value, queueReleased.intValue) { queueSlide.floatValue = if (queueOpen.value) 1f else 0f }

    Box(modifier) {
        ArtworkBackdrop(themeArtworkPalette(), song.thumbnailUrl, Modifier.matchParentSize())
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 20.dp)) {
            if (onClose != null) IconButton(onClose) { Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.close)) }
            Box(
                Modifier.fillMaxWidth().weight(1f)
                    .onGloballyPositioned {
                        // Example: a band at root y 200 and 900 px tall gives bandTop 200 and
                        // bandBottom 1100.
                        band.value = it
                        bandTop.floatValue = it.positionInRoot().y
                        bandBottom.floatValue = bandTop.floatValue + it.size.height
                    }
                    .pointerInput(Unit) {
                        // awaitEachGesture runs the handler again for every new gesture, so each
                        // drag starts from a fresh down.
                        awaitEachGesture {
                            PlayerQueueDismissGesture(queueSlide, band, queueOpen, lyricsOpen, bandTop, bandBottom, queueDragging, haptics, queueReleased)
                        }
                    }
                    .clipToBounds()
                    .padding(top = ART_BOX_TOP_PAD),
                contentAlignment = Alignment.Center,
            ) {
                // Children of this Box draw in order, so the lyrics pane covers the artwork and
                // the queue pane covers both.
                Artwork(song.thumbnailUrl, 320.dp)
                if (lyricsOpen.value) {
                    // The line being sung stays at the top of the pane.
                    val state = rememberLazyListState()
                    // Index of the last line already reached, -1 before the first; with lines at
                    // 0, 5000 and 9000 ms and position 6000, sung is 1.
                    val sung = lines.orEmpty().indexOfLast { it.timeMs <= position }
                    // Scrolls only when the sung line changes and is past the first, so before and
                    // on the first line the list stays where the user left it.
                    LaunchedEffect(sung) { if (sung > 0) state.scrollToItem(sung) }
                    Pane(stringResource(R.string.lyrics), { lyricsOpen.value = false }, Modifier, state) { lyrics(lines, lyricsChecked, position) }
                }
                // The queue pane leaves composition once fully closed, and its list is rebuilt
                // only on a new tick.
                if (queueSlide.floatValue > 0f) {
                    val queue = remember(tick) { (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).toSong() } }
                    // translationY is height × (1 − slide): slide 0.25 in an 800 px band moves the
                    // pane 600 px down, and the band's clipToBounds hides the part below.
                    Pane(stringResource(R.string.up_next), { queueOpen.value = false }, Modifier.graphicsLayer { translationY = size.height * (1f - queueSlide.floatValue) }) {
                        // Tapping a row jumps to that queue index from its start.
                        itemsIndexed(queue) { i, item -> ItemRow(item.title, item.artist, item.thumbnailUrl, { controller.seekTo(i, 0) }) }
                    }
                }
            }
            MarqueeTitle(song.title)
            Text(song.artist, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Whether to pause or play is decided from isPlaying at the moment of the click.
            FilledIconButton({ if (controller.isPlaying) controller.pause() else controller.play() }, Modifier.align(Alignment.CenterHorizontally)) {
                if (controller.isPlaying) Icon(Icons.Rounded.Pause, stringResource(R.string.pause)) else Icon(Icons.Rounded.PlayArrow, stringResource(R.string.play))
            }
            VolumeSlider()
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                IconButton({ lyricsOpen.value = !lyricsOpen.value }) { Icon(Icons.Rounded.Lyrics, stringResource(R.string.lyrics)) }
                // Toggling queueOpen runs the settling effect, so the button snaps the queue fully
                // in or out without a drag.
                IconButton({ queueOpen.value = !queueOpen.value }) { Icon(Icons.AutoMirrored.Rounded.QueueMusic, stringResource(R.string.up_next)) }
                IconButton({ onMenu(song) }) { Icon(Icons.Rounded.MoreVert, stringResource(R.string.more)) }
                IconButton({ sleepOpen.value = true }) { Icon(Icons.Rounded.Bedtime, stringResource(R.string.sleep_timer)) }
            }
        }
        // Drawn last in the outer Box, the sheet covers the whole screen, backdrop included.
        if (sleepOpen.value) Sheet({ sleepOpen.value = false }) {
            listOf(15, 30, 60).forEach {
                SheetItem(stringResource(R.string.minutes, it)) {
                    // Minutes become milliseconds: 15 gives 900_000.
                    SleepTimer.start(it * 60_000L)
                    sleepOpen.value = false
                }
            }
            // Off is offered only while a deadline is set.
            if (sleepDeadline != null) SheetItem(stringResource(R.string.off)) {
                SleepTimer.cancel()
                sleepOpen.value = false
            }
        }
    }
}

/** A pane over the artwork: a header of [HEADER_HEIGHT] with a close button, over a list. */
@Composable
private fun Pane(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    // The pane fills the artwork band with its own surface color, hiding the artwork beneath it.
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))) {
        Row(Modifier.height(HEADER_HEIGHT).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClose) { Icon(Icons.Rounded.Close, stringResource(R.string.close)) }
        }
        // The caller may pass its own list state, which is how the lyrics pane scrolls to the sung
        // line; the queue pane uses the default.
        LazyColumn(state = state, content = content)
    }
}

/** The synced lyrics at [position]: each line lit as far as it has been sung, the word being sung glowing. */
private fun LazyListScope.lyrics(lines: List<LyricLine>?, checked: Boolean, position: Long) {
    // The no-lyrics message shows only after the check finished with nothing; while unchecked the
    // pane stays empty, and an empty non-null list shows no message either.
    if (lines == null && checked) item { Text(stringResource(R.string.no_lyrics), Modifier.padding(16.dp)) }
    items(lines.orEmpty()) { line ->
        val lit = line.revealedChars(position).toInt()
        // glow scales the primary-colored shadow: at 0.5 it has alpha 0.5 and a 12 px blur, at 0
        // it vanishes.
        val glow = line.glowIntensity(position)
        val color = MaterialTheme.colorScheme.onSurface
        Text(
            buildAnnotatedString {
                // The lit characters keep full color: lit 4 on "Hello" shows "Hell" bright and "o"
                // dimmed.
                withStyle(SpanStyle(color)) { append(line.text.take(lit)) }
                // The rest is dimmed to 35% alpha; a gap line with nothing left to show gets a
                // dimmed ♪ instead.
                withStyle(SpanStyle(color.copy(alpha = 0.35f))) { append(line.text.drop(lit).ifEmpty { if (line.isGap) "♪" else "" }) }
            },
            Modifier.padding(16.dp, 6.dp),
            style = MaterialTheme.typography.headlineSmall.copy(shadow = Shadow(MaterialTheme.colorScheme.primary.copy(alpha = glow), blurRadius = 24f * glow)),
        )
    }
}

/** The title on one line, scrolling through when it is wider than the screen. */
@Composable
private fun MarqueeTitle(title: String) {
    // Horizontal offset of the title in px, applied at draw time through graphicsLayer so moving
    // it does not relayout the text.
    val offsetX = remember { Animatable(0f) }
    var boxWidth by remember { mutableIntStateOf(0) }
    var textWidth by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Restarts whenever the title or either measured width changes; the overflow passed is
    // textWidth − boxWidth, zero or negative when the title fits.
    LaunchedEffect(title, boxWidth, textWidth) { PlayerMarqueeAnimation(offsetX, textWidth - boxWidth, density, 2000) }
    // Clipping here hides the part of the unbounded-width title that runs past the box.
    Box(Modifier.fillMaxWidth().clipToBounds().onSizeChanged { boxWidth = it.width }) {
        Text(
            title,
            Modifier.wrapContentWidth(Alignment.Start, unbounded = true).onSizeChanged { textWidth = it.width }.graphicsLayer { translationX = offsetX.value },
            maxLines = 1,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

/** The system's music volume; it follows changes made elsewhere, such as the volume keys. */
@Composable
private fun VolumeSlider() {
    val context = LocalContext.current
    // max is at least 1 so the fraction below never divides by zero, also when no AudioManager is
    // found.
    val audio = remember { context.getSystemService(AudioManager::class.java) }
    val max = remember { audio?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)?.coerceAtLeast(1) ?: 1 }
    // Stream index as a 0..1 fraction: 7 of 15 gives about 0.467.
    val systemVolume = remember { mutableFloatStateOf((audio?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0).toFloat() / max) }
    val volume = remember { Animatable(systemVolume.floatValue) }
    DisposableEffect(audio) {
        // The observer runs on the main looper and watches all of Settings.System, descendants
        // included; it is unregistered when the slider leaves.
        val observer = playerVolumeObserver(audio, max, systemVolume, Handler(Looper.getMainLooper()))
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    // Every change of the system fraction, from the volume keys or from the slider, is handed to
    // the animated value the slider shows.
    LaunchedEffect(systemVolume.floatValue) { snapPlayerVolume(volume, systemVolume.floatValue) }
    Slider(volume.value, {
        // Fraction back to a stream index: 0.5 of 15 is 7.5, rounded to 8; flags 0 shows no system
        // volume UI.
        audio?.setStreamVolume(AudioManager.STREAM_MUSIC, (it * max).roundToInt(), 0)
        systemVolume.floatValue = it
    })
}
