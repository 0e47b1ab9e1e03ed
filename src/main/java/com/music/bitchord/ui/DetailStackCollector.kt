package com.music.bitchord.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the local "all" collection whenever the flow emits, as long as
 * that page is anywhere on the detail stack (not only on top).
 */
internal class DetailStackCollector(
    private val model: MainViewModel,
) : FlowCollector<Boolean> {
    /**
     * The Boolean is ignored, so true and false both trigger the reload.
     */
    override suspend fun emit(value: Boolean) {
        if (model._detailStack.value.any { it.browseId == "local:all" }) {
            model.reloadLocalDetail("local:all")
        }
    }
}
