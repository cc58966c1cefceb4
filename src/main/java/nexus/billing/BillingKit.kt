/*
 * Wires billing into the core's kit lifecycle. Construction registers the kit in core storage, and
 * Kit's account, socket and resync hooks are passed to one BillingController. planChangeEvent is a
 * PublishRelay, which keeps no last value, so late subscribers miss earlier plan changes.
 */
package nexus.billing

import android.util.Log

import com.jakewharton.rxrelay3.PublishRelay

import nexus.billing.migrations.BillingMigration
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.Kit
import nexus.core.kit.KitBuilder
import nexus.core.util.NotifyObject

class BillingKit(core: NCPCore): Kit(core) {

    val planChangeEvent = PublishRelay.create<NotifyObject<PlanObject>>()

    init {
        Log.d("BillingKit", "init: ")
        // Registered so that NCPCore.billingKit can look the kit up
        core.storage.set("BillingKit", this)
    }

    override fun switchAccount(account: Account?) {
        // Runs on every switch, even for a null account, which gets only the migration.
        NCPCore.getInstance().database.applyMigration(BillingMigration())
        if (account != null) controller.switchAccount(account)
    }

    override fun socketChange(state: NetworkController.ConnectionState) {
        controller.socketChange(state)
    }

    override fun reSync() {
        controller.reSync()
    }
    @JvmField
    val controller = BillingController(core)

    companion object {
        val builder = object : KitBuilder() {
            override fun build(core: NCPCore): Kit {
                return BillingKit(core)
            }
        }

        @JvmStatic
        val billingKit: BillingKit
            get() = NCPCore.getInstance().billingKit
    }
}
