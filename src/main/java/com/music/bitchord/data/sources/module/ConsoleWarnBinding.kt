/*
 * Forwards console warn calls to TrackLog at warn level, joining the arguments with spaces and
 * printing null as "null".
 */
package com.music.bitchord.data.sources.module

import com.dokar.quickjs.binding.FunctionBinding
import com.music.bitchord.data.TrackLog

internal class ConsoleWarnBinding : FunctionBinding<Unit> {
    override fun invoke(args: Array<Any?>) {
        TrackLog.w("BitChord", "[JS-WARN] " + args.joinToString(" ") { it?.toString() ?: "null" })
    }
}
