/*
 * Holds two composable blocks for the Discord screen: a notice card whose dismiss action stores a
 * dismissed flag, and a destructive row that clears the saved Discord account in AppSettings.
 */
package com.music.bitchord.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.music.bitchord.R
import com.music.bitchord.data.settings.AppSettings

object `ComposableSingletons$DiscordScreenKt` {
  /**
   * The AnimatedVisibilityScope receiver means this content can only be placed inside an
   * animated-visibility block; remember keeps one callback instance across recompositions.
   */
  internal val tokenWarningNotice: @Composable AnimatedVisibilityScope.() -> Unit = {
    NoticeCard(stringResource(R.string.discord_token_warning),
        remember { { AppSettings.setDiscordInfoDismissed(true) } })
  }

  /**
   * The remembered callback clears the stored Discord account through AppSettings.
   */
  internal val disconnectRow: @Composable () -> Unit = {
    DestructiveRow(stringResource(R.string.disconnect), remember { { AppSettings.clearDiscordAccount() } })
  }
}
