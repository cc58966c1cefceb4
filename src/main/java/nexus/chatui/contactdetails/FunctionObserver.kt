/*
 * Adapts a function to a LiveData Observer. Equality and hash follow the wrapped function, so a
 * new wrapper around the same function matches an earlier one.
 */
package nexus.chatui.contactdetails

import androidx.lifecycle.Observer

internal class FunctionObserver(
    private val function: Function1<Any?, Unit>
) : Observer<Any?> {

    override fun equals(other: Any?): Boolean =
        other is FunctionObserver && function == other.function

    override fun hashCode(): Int = function.hashCode()

    override fun onChanged(value: Any?) = function(value)
}
