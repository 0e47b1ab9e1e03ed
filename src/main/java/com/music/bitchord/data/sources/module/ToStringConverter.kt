/*
 * Turns any engine value into a String using the engine's type converters and the type detected
 * from that instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.bitchord.data.sources.module

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

internal class ToStringConverter(private val js: QuickJs) : (Any) -> Any? {
    override fun invoke(value: Any): Any? = js.typeConverters.convert(value, typeOfInstance(js.typeConverters, value), typeOf<String>())
}
