/*
 * Adapts a four-argument plan callback to DialPadFragment.setPlan; a receiver that is not a
 * DialPadFragment throws ClassCastException.
 */
package nexus.call.ui.dialpad

import kotlin.jvm.functions.Function4

private class SetPlanFunction(private val receiver: Any?) :
    Function4<String, String?, String?, String?, Unit> {
    override fun invoke(profilePlanId: String, title: String?, icon: String?, number: String?) {
        (this.receiver as DialPadFragment).setPlan(profilePlanId, title, icon, number)
    }
}
