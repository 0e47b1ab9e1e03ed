@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.bitchord.data.sources.module

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

/** Converts an evaluated JS value to a [String] with the engine's type converters. */
public class PreludeResultConverter(
    private val quickJs: QuickJs,
) : (Any) -> Any? {
    override fun invoke(value: Any): Any? {
        // The source type is read from the runtime value, because an evaluation result has no
        // static type.
        val srcType = typeOfInstance(quickJs.typeConverters, value)
        return quickJs.typeConverters.convert(value, srcType, typeOf<String>())
    }
}
