/*
 * Forwards console info calls to TrackLog at info level, joining the arguments with spaces and
 * printing null as "null".
 */
package com.music.bitchord.data.sources.module

import com.dokar.quickjs.binding.FunctionBinding
import com.music.bitchord.data.TrackLog

internal class ConsoleInfoBinding : FunctionBinding<Unit> {
    override fun invoke(args: Array<Any?>) {
        TrackLog.i("BitChord", "[JS-INFO] " + args.joinToString(" ") { it?.toString() ?: "null" })
    }
}
