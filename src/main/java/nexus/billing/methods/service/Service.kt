/*
 * Describes a billable service as a data class extending NetworkObject, with nested enums fixing
 * the allowed type, activation and category values; the nullable fields may be absent.
 */
package nexus.billing.methods.service

import nexus.billing.methods.assets.Asset
import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

data class Service(
        var id : String,
        var type : Types,
        var category: Category,
        var duration : Double?,
        var units: Int?,
        var currency : nexus.core.util.Currency,
        var activation : Activation,
        var recurringAmount : Int?,
        var purchaseAmount : Int?,
        var recurringInterval : Double?,
        var assets: Array<Asset>?): NetworkObject() {

    enum class Types {
        /**
         * The package constant needs backticks because package is a Kotlin keyword.
         */
        route, asset, `package`, discount, purchase, generic, simcard, voicemail
    }
    enum class Activation {
        mandatory, selective, optional
    }
    enum class Category {
        sms, voice, data, media, generic, external, internal
    }
}
