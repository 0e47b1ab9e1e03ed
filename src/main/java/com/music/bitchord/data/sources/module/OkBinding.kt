/*
 * Async binding that ignores its arguments and always returns the string "ok".
 */
package com.music.bitchord.data.sources.module

import com.dokar.quickjs.binding.AsyncFunctionBinding

internal class OkBinding : AsyncFunctionBinding<String> {
    override suspend fun invoke(args: Array<Any?>): String {
        return "ok"
    }
}
