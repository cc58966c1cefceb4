package nexus.billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.billing.methods.notifications.ProfilePlanUpdateNotify
import nexus.billing.methods.notifications.ProfileUpdateNotify
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.AnyController

public class BillingController(core: NCPCore): AnyController(core){
    public var delegate: BillingDelegate? = null

    fun getTAG(): String = TAG
    private val TAG = BillingController::class.java.simpleName

    // One week in milliseconds
     internal val descUpdateTime = 60 * 60 * 24 * 7 * 1 * 1000

    var planDelegate: BillingPlansDelegate

    init {
        // Handlers are keyed by notify method name, so this replaces any handler already stored
        // under the same key.
        core.network.subscriptions[ProfileUpdateNotify().method] =
            ProfileUpdateSubscription(core.network, this)
        core.network.subscriptions[ProfilePlanUpdateNotify().method] =
            ProfilePlanUpdateSubscription(core.network, this)

        // planDelegate has no initializer, so it must be assigned here in init.
        planDelegate = PlanDelegate(this)
    }

    internal fun profileUpdated(params: ProfileUpdateNotify.Params) {
        CoroutineScope(Dispatchers.IO).launch {
            getProfilePlans(NCPCore.currentLanguage)
            // Called only after getProfilePlans returns, and on the IO dispatcher, so UI work in
            // the delegate must switch threads.
            delegate?.onPlanActivate(core.account.currentUser.id, true)
        }
    }

    override fun switchAccount(account: Account?) {
    }

    override fun socketChange(state: NetworkController.ConnectionState) {
    }

    internal fun profilePlanUpdated(params: ProfilePlanUpdateNotify.Params) {
        CoroutineScope(Dispatchers.IO).launch {
            getProfilePlans(NCPCore.currentLanguage)
        }
    }

    override fun reSync() {

        CoroutineScope(Dispatchers.IO).launch {
            // ReSyncAction runs before the plans are fetched again.
            core.database.run(ReSyncAction)
            getProfilePlans(NCPCore.currentLanguage)
        }
    }
}
