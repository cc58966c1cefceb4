/*
 * Wraps a plain function as a lifecycle Observer that forwards each value to it. Equality and hash
 * code follow the wrapped function, so two wrappers around the same function count as equal, which
 * lets lookups keyed by observer treat them as one.
 */
package nexus.billing.ui.profile.voicemail

import androidx.lifecycle.Observer

import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class VoiceMailObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun equals(other: Any?): Boolean =
        (other is Observer<*> && other is FunctionAdapter) && getFunctionDelegate() == other.functionDelegate

    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun getFunctionDelegate(): Function<*> = function
}
