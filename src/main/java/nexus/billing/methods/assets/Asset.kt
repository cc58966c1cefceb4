/*
 * Holds an asset's id and its number, both as non-null strings.
 */
package nexus.billing.methods.assets

import nexus.core.methods.NetworkObject

data class Asset(
    var id: String,
    var number: String
): NetworkObject()
