package com.music.bitchord.data.sources.module

import com.dokar.quickjs.QuickJs

/**
 * Asks the engine's converters to turn a value, by its runtime type, into Unit.
 */
internal class AsyncFetchResultConverter(private val js: QuickJs) : (Any) -> Any? {
    override fun invoke(it: Any) = it as Unit
}
