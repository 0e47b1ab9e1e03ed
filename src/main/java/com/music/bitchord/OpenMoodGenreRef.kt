/*
 * Returns openMoodGenre bound to this viewModel instance as a plain function value.
 */
package com.music.bitchord

import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.ui.MainViewModel

internal fun openMoodGenreRef(viewModel: MainViewModel): (MoodGenre) -> Unit = viewModel::openMoodGenre
