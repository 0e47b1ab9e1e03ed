/*
 * Returns onFilterChange bound to this viewModel instance as a plain function value.
 */
package com.music.bitchord

import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.ui.MainViewModel

internal fun onFilterChangeRef(viewModel: MainViewModel): (SearchFilter) -> Unit = viewModel::onFilterChange
