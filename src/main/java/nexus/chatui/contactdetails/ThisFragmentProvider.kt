/*
 * Supplies a fixed fragment as a zero-argument function, returning the same instance every time.
 */
package nexus.chatui.contactdetails

import androidx.fragment.app.Fragment

internal class ThisFragmentProvider(
    private val fragment: Fragment
) : Function0<Fragment> {

    override fun invoke(): Fragment = fragment
}
