/*
 * Opens a coroutine scope so every parallel fetch in loadLibraryPage finishes before this returns.
 */
package com.music.bitchord.data

import com.music.bitchord.data.model.LibraryPage
import kotlinx.coroutines.coroutineScope

suspend fun loadLibrary(): LibraryPage = coroutineScope { loadLibraryPage() }
