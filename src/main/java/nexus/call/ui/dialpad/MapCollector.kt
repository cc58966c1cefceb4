/*
 * Casts each value to CharSequence and emits it downstream; other types throw ClassCastException.
 */
package nexus.call.ui.dialpad

import kotlinx.coroutines.flow.FlowCollector

class MapCollector<T>(private val collector: FlowCollector<CharSequence>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(value as CharSequence)
    }
}
