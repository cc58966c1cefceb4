/*
 * Holds a provider's id, name and country, with optional values from the nested enums for its type
 * and credential kind.
 */
package nexus.billing.methods.common

import nexus.core.methods.NetworkObject

class Provider(
    var id: String,
    var name: String,
    var country: String,
    var type: ProviderType?,
    var credentialType: CredentialType?
): NetworkObject() {
    enum class ProviderType {
        external,
        internal
    }

    enum class CredentialType {
        credentials,
        phoneNumber
    }
}
