package com.music.bitchord.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.music.bitchord.R

/**
 * A panel at the bottom of the app over a scrim that dismisses it. It is drawn in the app's own
 * window rather than a dialog window, so a capture of the window shows it too.
 */
@Composable
fun Sheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = onDismiss)
    Box(
        Modifier.fillMaxSize().background(SCRIM_COLOR).clickable(null, null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Surface(shape = RoundedCornerShape(topStart = ALERT_CORNER, topEnd = ALERT_CORNER)) {
            Column(
                Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
                content = content,
            )
        }
    }
}

@Composable
fun SheetItem(text: String, onClick: () -> Unit) {
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER, vertical = 14.dp))
}

/** Asks for a name (of a new or renamed playlist); [onDone] gets it trimmed, never blank. */
@Composable
fun NameSheet(title: String, initial: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(initial) }
    Sheet(onDismiss) {
        Text(title, Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER), singleLine = true)
        SheetItem(stringResource(R.string.done)) {
            if (name.isNotBlank()) onDone(name.trim())
            onDismiss()
        }
    }
}
