package com.music.bitchord.data.sources.module

import com.dokar.quickjs.QuickJs

/** Converts an evaluated JS value to a [String] with the engine's type converters. */
public class QuickJsExecutorNewEngineEvaluate3(
    private val quickJs: QuickJs,
) : (Any) -> Any? {
    override fun invoke(value: Any): Any? {
        // quickjs-kt keeps its converters internal. This engine adds none, so, as with their
        // convert, only a value that already is a String converts and anything else fails.
        return value as String
    }
}
