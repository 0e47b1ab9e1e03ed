package com.music.bitchord.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Marks Home as stale on every emission, so it is reloaded the next time
 * it is needed.
 */
internal class HomeStaleCollector(
    private val model: MainViewModel,
) : FlowCollector<Int> {
    /**
     * The emitted number is ignored; every emission, whatever its value, only sets the flag.
     */
    override suspend fun emit(value: Int) {
        model.homeStale = true
    }
}
