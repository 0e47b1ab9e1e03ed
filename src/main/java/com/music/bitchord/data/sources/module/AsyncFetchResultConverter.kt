/*
 * Converts a value the engine hands back into Unit, using the engine's own type converters and the
 * value's detected type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.bitchord.data.sources.module

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

internal class AsyncFetchResultConverter(private val js: QuickJs) : (Any) -> Any? {
    /**
     * The source type comes from the runtime instance, so any value kind the converters recognise
     * is accepted.
     */
    override fun invoke(value: Any): Any? = js.typeConverters.convert(value, typeOfInstance(js.typeConverters, value), typeOf<Unit>())
}
