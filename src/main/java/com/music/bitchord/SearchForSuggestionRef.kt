package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

/**
 * Same target as searchForRef, so a picked suggestion runs an ordinary search.
 */
private fun searchForSuggestionRef(viewModel: MainViewModel): (String) -> Unit = viewModel::searchFor
