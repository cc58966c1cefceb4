/*
 * Wraps a function as a LiveData Observer whose equality and hash follow the function, so two
 * wrappers of one function are equal.
 */
package nexus.chatui.contact

import androidx.lifecycle.Observer

private class ObserverFunctionAdapter<T>(private val function: Function1<T, Unit>) : Observer<T>{

    override fun equals(other: Any?): Boolean {
        return other is ObserverFunctionAdapter<*> && function == other.function
    }

    override fun hashCode() = function.hashCode()
    override fun onChanged(value: T) {
        function(value)
    }
}
