/*
 * Wraps ChatEnterView.setPlan as a four-argument function value and passes every argument through
 * unchanged.
 */
package nexus.chatui.widgets.chat

class SetPlanReference(private val view: ChatEnterView) : Function4<String, String?, String?, String?, Unit> {
    override fun invoke(planId: String, title: String?, icon: String?, number: String?) {
        view.setPlan(planId, title, icon, number)
    }
}
