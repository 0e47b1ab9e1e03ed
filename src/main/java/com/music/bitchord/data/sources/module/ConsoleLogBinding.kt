/*
 * Forwards console log calls to TrackLog at debug level, joining the arguments with spaces and
 * printing null as "null".
 */
package com.music.bitchord.data.sources.module

import com.dokar.quickjs.binding.FunctionBinding
import com.music.bitchord.data.TrackLog

internal class ConsoleLogBinding : FunctionBinding<Unit> {
    override fun invoke(args: Array<Any?>) {
        TrackLog.d("BitChord", "[JS] " + args.joinToString(" ") { it?.toString() ?: "null" })
    }
}
