/*
 * Defines one composable block that draws the ListenBrainz and Last.fm scrobbling rows, separated
 * by a divider, both disabled and labelled with the future-version string.
 */
package com.music.bitchord.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R

/**
 * As an object property, the lambda is built once and every reader gets the same instance.
 */
object `ComposableSingletons$AccountAndScrobblingScreenKt` {
  // Scrobbling services shown as disabled rows until they are supported again.
  internal val disabledScrobblingRows: @Composable () -> Unit = {
    SettingsRow(Icons.Rounded.Cloud, "ListenBrainz", stringResource(R.string.back_in_future_version),
        enabled = false)
    RowDivider()
    SettingsRow(Icons.Rounded.History, "Last.fm", stringResource(R.string.back_in_future_version),
        enabled = false)
  }
}
