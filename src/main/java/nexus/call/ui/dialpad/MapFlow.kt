package nexus.call.ui.dialpad

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Re-emits every upstream value as a CharSequence.
class MapFlow<T>(private val flow: Flow<T>) : Flow<CharSequence> {
    /**
     * Each collect collects the upstream flow again, wrapping the given collector.
     */
    override suspend fun collect(collector: FlowCollector<CharSequence>) {
        flow.collect(MapCollector(collector))
    }
}
