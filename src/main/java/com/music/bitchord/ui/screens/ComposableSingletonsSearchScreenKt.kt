/*
 * Holds fixed composable lambdas for a search screen: an empty-results message, an overflow-menu
 * icon, the contents of play and add-to-playlist buttons, and a spacer item for a lazy list. Each
 * is a stateless val in an object, so it is built once and reused as slot content.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.music.bitchord.R
import com.music.bitchord.ui.components.MessageState

object `ComposableSingletons$SearchScreenKt` {
    internal val emptyResultsItem: @Composable LazyItemScope.() -> Unit = {
        MessageState(stringResource(R.string.search_empty))
    }

    /**
     * The onSurface tint is read from the current theme, so the icon follows changes to the color
     * scheme.
     */
    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = stringResource(R.string.more),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * Both button rows pass a null content description because the adjacent Text supplies the
     * label. Both use a 6 dp gap between icon and text.
     */
    internal val playButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(R.string.play))
    }

    internal val addToPlaylistButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Rounded.PlaylistAdd, contentDescription = null)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(R.string.playlist_action))
    }

    /**
     * Typed as a LazyItemScope lambda so it can be added as a list item that adds 12 dp of
     * vertical space.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(12.dp))
    }
}
