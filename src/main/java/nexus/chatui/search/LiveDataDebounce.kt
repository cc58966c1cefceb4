/*
 * Debounces a LiveData: each source change cancels the pending job and restarts the wait, so
 * observers see only a value left unchanged for the duration.
 */
package nexus.chatui.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun <T> LiveData<T>.debounce(
    duration: Long = 1000L,
    coroutineScope: CoroutineScope
): MediatorLiveData<T> {
    val result = MediatorLiveData<T>()
    val source = this
    var job: Job? = null

    result.addSource(source) {
        job?.cancel()
        job = coroutineScope.launch {
            delay(duration)
            // Reads the source's current value rather than the emitted one.
            result.value = source.value
        }
    }

    return result
}
