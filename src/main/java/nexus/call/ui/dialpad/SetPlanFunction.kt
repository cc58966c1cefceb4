package nexus.call.ui.dialpad

import kotlin.jvm.functions.Function4

/**
 * Callable reference to DialPadFragment.setPlan. Invoking it fails with a cast error unless the
 * receiver is a DialPadFragment.
 */
private class SetPlanFunction(private val receiver: Any?) :
    Function4<String, String?, String?, String?, Unit> {
    override fun invoke(p1: String, p2: String?, p3: String?, p4: String?) {
        (this.receiver as DialPadFragment).setPlan(p1, p2, p3, p4)
    }
}
