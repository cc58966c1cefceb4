/*
 * Models one service attached to a billing profile as a network object. The identifiers, category,
 * type, state and activation mode are lateinit, so reading them before they are set throws. The
 * timestamps, asset, SIM card, voicemail and units stay null when absent. The nested Simcard and
 * VoiceMail classes need every field at construction, and the two enums list the allowed state and
 * activation values.
 */
package nexus.billing.methods.profile

import nexus.billing.methods.assets.Asset
import nexus.billing.methods.common.Units
import nexus.billing.methods.service.Service
import nexus.core.methods.NetworkObject

open class ProfileService : NetworkObject() {
    var selectedAt: Double? = null
    /**
     * Activation is either auto or manual, and it does not depend on nextActivationAt being set.
     */
    lateinit var activation: Activation
    lateinit var category: Service.Category
    var asset: Asset? = null
    lateinit var id: String
    lateinit var serviceID: String
    lateinit var state: State

    var activatedAt: Double? = null
    var expirationDate: Double? = null
    var simcard: Simcard? = null
    var voicemail: VoiceMail? = null
    var suspendedAt: Double? = null
    var nextActivationAt: Double? = null
    var recurringInterval: Double? = null
    var units: Units? = null

    lateinit var type: Service.Types

    /**
     * Every SIM field, including the forwarded flag, must be given when the object is built.
     */
    class Simcard(var msisdn: String, var imsi: String, var forwarded: Boolean, var updatedAt: Double) : NetworkObject()
    class VoiceMail(var id: String, var fileID: String, var name: String, var updatedAt: Double) : NetworkObject()

    enum class State {
        pending, suspended, completed, active, inactive, removed
    }

    enum class Activation {
        auto, manual
    }
}
