/*
 * Returns searchFor bound to this viewModel instance as a plain function value.
 */
package com.music.bitchord

import com.music.bitchord.ui.MainViewModel

internal fun searchForRef(viewModel: MainViewModel): (String) -> Unit = viewModel::searchFor
