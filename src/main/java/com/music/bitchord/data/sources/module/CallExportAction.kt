/*
 * Runs one exported function of a module on a QuickJs instance borrowed from a pool and returns
 * its result. It first acquires an instance for the module, then calls the function with the
 * string arguments.
 */
package com.music.bitchord.data.sources.module

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class CallExportAction(
    private val moduleId: String,
    private val pool: QuickJsExecutor.Pool,
    private val functionName: String,
    private val args: List<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<String> {
        val qjs = try {
            QuickJsExecutor.acquire(moduleId, pool)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops; every other acquire failure becomes
            // a failed Result and nothing is returned to the pool.
            if (e is CancellationException) throw e
            return Result.failure(e)
        }
        // The instance goes back to the pool whether the call succeeds or throws.
        val result = try {
            // An exception thrown here still propagates, but only after the finally block has
            // handed the instance back.
            QuickJsExecutor.callOn(qjs, moduleId, functionName, args)
        } finally {
            pool.free.trySend(qjs)
        }
        return result
    }
}
