/*
 * Wraps a plain function as a LiveData observer whose equality and hash follow the wrapped
 * function.
 */
package nexus.billing.ui.profile

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class ProfilePlanViewFragmentObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter{

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*>) return false
        if (other !is FunctionAdapter) return false
        // Any other observer that also exposes a function delegate is equal when the delegates are
        // equal.
        return this.getFunctionDelegate() == other.functionDelegate
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun onChanged(t: Any?) = function(t)
}
