/*
 * A four-argument callback that passes plan id, title, icon and number unchanged to the fragment's
 * setPlan.
 */
package nexus.call.ui.dialpad

class PlanSetter(private val fragment: DialPadFragment) : Function4<String, String?, String?, String?, Unit> {
    override fun invoke(profilePlanId: String, title: String?, icon: String?, number: String?) {
        fragment.setPlan(profilePlanId, title, icon, number)
    }
}
