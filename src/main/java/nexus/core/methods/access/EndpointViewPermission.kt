/*
 * Models one view permission received over the network: an optional parentId, a depth, an order,
 * and the actions allowed on it, with ViewName listing known view name strings.
 */
package nexus.core.methods.access

import com.squareup.moshi.JsonClass
import nexus.core.methods.NetworkObject

/**
 * Moshi pairs this with EndpointViewPermissionJsonAdapter; parentId falls back to null when its
 * key is absent from the JSON.
 */
@JsonClass(generateAdapter = true)
data class EndpointViewPermission(
    val id: Int,
    val parentId: Int? = null,
    val name: String,
    val description: String,
    val depth: Int,
    val order: Int,
    val allowedActions: List<Action>
) : NetworkObject() {

    @JsonClass(generateAdapter = true)
    data class Action(
        val name: String
    ): NetworkObject()

    /**
     * Constants to compare against name; nothing in this class checks that name is one of them.
     */
    object ViewName {
        const val MOBILE_ROOT = "MOBILE_ROOT"
        const val CONTACT_MAIN = "CONTACT_MAIN"
        const val CHAT_MAIN = "CHAT_MAIN"
        const val CALL_MAIN = "CALL_MAIN"
        const val MEDIA_MAIN = "MEDIA_MAIN"
        const val SUPPORT_MAIN = "SUPPORT_MAIN"
        const val SETTINGS_MAIN = "SETTINGS_MAIN"
        const val SETTINGS_BALANCE = "SETTINGS_BALANCE"
        const val SETTINGS_BILLING = "SETTINGS_BILLING"
        const val SETTINGS_VERIFICATION = "SETTINGS_VERIFICATION"
        const val SETTINGS_WALLET = "SETTINGS_WALLET"
        const val SETTINGS_ADD_ACCOUNT = "SETTINGS_ADD_ACCOUNT"
        const val SETTINGS_SAVED_MESSAGES = "SETTINGS_SAVED_MESSAGES"
        const val BILLING_MAIN = "BILLING_MAIN"
        const val BILLING_EXTERNAL_REGISTER_VIEW = "BILLING_EXTERNAL_REGISTER_VIEW"
    }
}
