/*
 * Plan record on NetworkObject: lateinit id, name, category, provider and type, plus verification
 * and service arrays.
 */
package nexus.billing.methods.plan

import nexus.billing.methods.common.Provider
import nexus.billing.methods.common.Verification
import nexus.billing.methods.service.Service
import nexus.core.methods.NetworkObject

open class Plan: NetworkObject() {
    lateinit var id: String
    lateinit var name: String
    lateinit var category: Category
    lateinit var provider: Provider
    lateinit var type: Types
    /**
     * Empty by default, so an unset list reads as no entries, not null.
     */
    var verificationRequired: Array<Verification> = arrayOf()
    var services: Array<Service> = arrayOf()

    /**
     * Lowercase constants make name() return main, addon or external.
     */
    enum class Types {
        main, addon, external
    }
}
