package com.music.bitchord.data.sources.module

import com.dokar.quickjs.binding.AsyncFunctionBinding
import kotlinx.coroutines.delay

// Suspends for the requested milliseconds instead of blocking the thread.
internal class DelayBinding : AsyncFunctionBinding<String> {
    override suspend fun invoke(args: Array<Any?>): String {
        // The delay comes from the second argument. If it is missing or not numeric, there is no
        // wait.
        val ms = args.getOrNull(1)?.toString()?.toLongOrNull() ?: 0L
        delay(ms)
        return "0"
    }
}
