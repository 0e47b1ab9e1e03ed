package com.music.bitchord.ui.screens

import androidx.compose.runtime.Composable
import com.music.bitchord.ui.MainViewModel

/** The settings pages, reached from the app's settings entry; [onBack] leaves them. */
@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
}
