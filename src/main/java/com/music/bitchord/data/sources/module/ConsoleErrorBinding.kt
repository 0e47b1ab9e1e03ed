/*
 * Forwards console error calls to TrackLog at error level, joining the arguments with spaces and
 * printing null as "null".
 */
package com.music.bitchord.data.sources.module

import com.dokar.quickjs.binding.FunctionBinding
import com.music.bitchord.data.TrackLog

internal class ConsoleErrorBinding : FunctionBinding<Unit> {
    override fun invoke(args: Array<Any?>) {
        TrackLog.e("BitChord", "[JS-ERR] " + args.joinToString(" ") { it?.toString() ?: "null" })
    }
}
