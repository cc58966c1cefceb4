/*
 * Holds the call module of the core. The builder creates it, and init stores it in core storage
 * under the key that the callKit extension reads, then creates the CallManager. Account switches,
 * socket state changes and resyncs are passed straight to that manager. The ringtone, vibration
 * and call-time settings are stored as preferences of whichever account is current when they are
 * read or written.
 */
package nexus.call

import com.jakewharton.rxrelay3.PublishRelay
import nexus.call.helpers.CallState
import nexus.call.migrations.CallMigration
import nexus.call.models.CallObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.Kit
import nexus.core.kit.KitBuilder
import nexus.core.util.FieldKey
import nexus.core.util.NotifyObject

class CallKit(core: NCPCore) : Kit(core) {
    companion object {
        @JvmStatic
        val builder = object : KitBuilder() {
            override fun build(core: NCPCore): Kit {
                return CallKit(core)
            }
        }

        @JvmStatic
        val callKit: CallKit
            get() = NCPCore.instance.callKit

    }

    /**
     * With no current account, reads give 0 and writes are dropped.
     */
    var callTime
        get() = NCPCore.instance.currentAccount?.getLongPref(FieldKey.getCallTime(), 0L) ?: 0L
        set(value) {
            NCPCore.instance.currentAccount?.setLongPref(FieldKey.getCallTime(), value)
        }

    /**
     * With no current account, reads give false and writes are dropped.
     */
    var callVibration
        get() = NCPCore.instance.currentAccount?.getBoolPref(FieldKey.getCallVibrate()) ?: false
        set(value) {
            NCPCore.instance.currentAccount?.setBoolPref(FieldKey.getCallVibrate(), value)
        }

    /**
     * Assigning null is ignored, so the stored URI stays as it was.
     */
    var callRingtoneUrl
        get() = NCPCore.instance.currentAccount?.getStringPref(FieldKey.getCallRingtoneUri())
        set(value) {
            if (value != null) NCPCore.instance.currentAccount?.setStringPref(
                FieldKey.getCallRingtoneUri(),
                value
            )
        }

    /**
     * These are publish relays, so subscribers get only values sent after they subscribe.
     */
    val callUpdates: PublishRelay<List<NexusCall>> = PublishRelay.create()
    val callHistoryUpdates: PublishRelay<NotifyObject<CallObject>> = PublishRelay.create()
    @JvmField
    val callManager: CallManager

    init {

        // Registers under the "CallKit" key, which is the key the NCPCore.callKit extension reads.
        core.storage.set("CallKit", this)

        callManager = CallManager(core)
    }

    /**
     * A call counts as active in any state except ended; with no calls this is false.
     */
    fun hasActiveCall(): Boolean = callManager.calls.values.any { it.state != CallState.ended }

    override fun switchAccount(account: Account?) {
        // The call migration is applied to the database on every account switch, before the
        // manager switches.
        NCPCore.instance.database.applyMigration(CallMigration())
        callManager.switchAccount(account)
    }

    override fun socketChange(state: NetworkController.ConnectionState) {
        callManager.socketChange(state)
    }

    override fun reSync() {
        callManager.reSync()
    }
}
