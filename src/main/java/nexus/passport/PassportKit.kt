/*
 * Hooks the passport feature into the core kit lifecycle: construction registers the kit in core
 * storage, socket, resync and account-switch events go to a PassportController, and
 * applicationUpdateEvent broadcasts application lists.
 */
package nexus.passport

import com.jakewharton.rxrelay3.PublishRelay

import java.util.ArrayList

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.Kit
import nexus.core.kit.KitBuilder
import nexus.core.util.Logger
import nexus.passport.migrations.PassportMigration
import nexus.passport.models.ApplicationObject

class PassportKit(core: NCPCore):Kit(core) {

    val applicationUpdateEvent = PublishRelay.create<ArrayList<ApplicationObject>>()

    /**
     * Runs before controller below is assigned, since init blocks and property initializers
     * execute in textual order.
     */
    init {
        Logger.log("PassportKit", "init: ")
        core.storage["PassportKit"] = this
    }

    @JvmField
    val controller = PassportController(core)

    override fun socketChange(state: NetworkController.ConnectionState) {
        this.controller.socketChange(state)
    }

    override fun reSync() {
        this.controller.reSync()
    }


    override fun switchAccount(account: Account?) {
        // The migration is applied on every switch, including a switch to no account, where the
        // controller is not told.
        NCPCore.instance.database.applyMigration(PassportMigration())
        if (account != null) this.controller.switchAccount(account)
    }


    companion object {
        @JvmStatic
        val builder: KitBuilder = object : KitBuilder() {
            override fun build(core: NCPCore): Kit {
                return PassportKit(core)
            }
        }

        @JvmStatic
        val passportKit: PassportKit
            get() = NCPCore.instance.passportKit


    }

}
