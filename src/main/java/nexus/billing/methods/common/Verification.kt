/*
 * Holds an integer verification level for a country given as a string.
 */
package nexus.billing.methods.common

import nexus.core.methods.NetworkObject

data class Verification(
    var country: String,
    var level: Int
): NetworkObject()
