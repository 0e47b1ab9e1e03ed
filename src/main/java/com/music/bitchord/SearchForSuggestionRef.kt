/*
 * Returns a reference to searchFor, the same method searchForRef binds, under a separate name.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal fun searchForSuggestionRef(viewModel: MainViewModel): (String) -> Unit = viewModel::searchFor
