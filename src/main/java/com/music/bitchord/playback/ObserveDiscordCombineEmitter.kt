/*
 * Copies each combined array of values into a list and emits it to the given collector, keeping
 * the order.
 */
package com.music.bitchord.playback

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveDiscordCombineEmitter {
    suspend operator fun invoke(collector: FlowCollector<List<Any?>>, values: Array<*>) =
        collector.emit(values.toList())
}
