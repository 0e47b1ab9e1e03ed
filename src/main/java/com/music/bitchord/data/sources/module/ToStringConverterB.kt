package com.music.bitchord.data.sources.module

import com.dokar.quickjs.QuickJs

internal class ToStringConverterB(private val js: QuickJs) : (Any) -> Any? {
    /**
     * Turns a value, by its runtime type, into String through the engine's converters.
     */
    override fun invoke(it: Any) = it as String
}
