/*
 * Plugs the contact feature into the core. Construction marks contacts as available, stores the
 * kit under "ContactKit" in core storage, and then creates a ContactController. The controller
 * getter later reads that controller back from storage under its own key. On every account switch,
 * the ContactInit migration is applied to the core database. The relays let other code subscribe
 * to sync, join, change and delete-all events.
 */
package nexus.contact

import android.util.Log
import com.jakewharton.rxrelay3.PublishRelay
import nexus.contact.migrations.ContactInit
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.Kit
import nexus.core.kit.KitBuilder
import nexus.core.util.NotifyObject

class ContactKit(core: NCPCore): Kit(core) {
    val controller: ContactController
        get() = core.storage["ContactController"] as? ContactController ?: throw Exception("ContactController not initiated")

    /**
     * PublishRelay only delivers to current subscribers, with no replay and no terminal events, so
     * late subscribers miss earlier emissions.
     */
    val contactSyncEvent = PublishRelay.create<Boolean>()
    val contactJoinEvent = PublishRelay.create<ContactObject>()
    val contactChangeEvent = PublishRelay.create<NotifyObject<ContactObject>>()
    val allContactsDeleted = PublishRelay.create<Boolean>()

    override fun reSync() {

    }

    override fun socketChange(state: NetworkController.ConnectionState) {

    }

    override fun switchAccount(account: Account?) {
        core.database.applyMigration(ContactInit())
    }

    companion object {
        @JvmStatic
        fun getContactKit() = NCPCore.instance.getContactKit()

        val builder: KitBuilder = object : KitBuilder() {
            override fun build(core: NCPCore): Kit {
                return ContactKit(core)
            }
        }
    }

    init {
        Log.d("ContactKit", "init")
        NCPCore.contactsAvailable = true
        // The kit is stored before the controller is built, so getContactKit already succeeds
        // while ContactController runs its constructor.
        core.storage["ContactKit"] = this

        ContactController(core)
    }
}
