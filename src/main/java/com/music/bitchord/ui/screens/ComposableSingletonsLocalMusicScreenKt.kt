/*
 * Holds fixed composable lambdas for a local-music screen: an empty-albums message for both grid
 * and list layouts, check icons for a selected item and a select-all control, and the content rows
 * of a delete button and a cancel button. Each is a val in an object, so it is created once and
 * the same lambda instance can be reused across recompositions. None of them keeps state; they
 * read only string resources and the theme.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.music.bitchord.R
import com.music.bitchord.ui.components.MessageState

object `ComposableSingletons$LocalMusicScreenKt` {
    /**
     * This is the same no_local_albums message as the list version below, typed for
     * LazyGridItemScope so it can be emitted as a grid item instead of a list item.
     */
    internal val noAlbumsGridItem: @Composable LazyGridItemScope.() -> Unit = {
        MessageState(stringResource(R.string.no_local_albums))
    }

    internal val noAlbumsListItem: @Composable LazyItemScope.() -> Unit = {
        MessageState(stringResource(R.string.no_local_albums))
    }

    /**
     * Unlike the delete icon, it has a content description, so the selected mark is announced by
     * accessibility services.
     */
    internal val selectedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = stringResource(R.string.selected),
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * The tint follows the system dark-theme setting rather than the app color scheme: white when
     * the system is dark, otherwise the theme's primary color.
     */
    internal val selectAllIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = stringResource(R.string.select_all),
            modifier = Modifier.size(20.dp),
            tint = if (isSystemInDarkTheme()) Color.White else MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The icon and the label share one fixed color. The icon has no content description because
     * the Text beside it already names the action.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFF453A),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = stringResource(R.string.delete), color = Color(0xFFFF453A))
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }
}
