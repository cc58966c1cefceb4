/*
 * Wraps one fixed fragment as a no-argument function that returns that same fragment on every
 * call.
 */
package nexus.billing.ui.profile

import androidx.fragment.app.Fragment

import kotlin.jvm.internal.Lambda

private class FragmentOwnerSource(private val fragment: Fragment) : Lambda<Fragment>(0),
                                                                    () -> Fragment
{
    override fun invoke() = fragment
}
