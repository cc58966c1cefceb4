/*
 * Pairs a count of available units with a total count, both non-null integers.
 */
package nexus.billing.methods.common

import nexus.core.methods.NetworkObject

class Units(
    var available: Int,
    var total: Int
): NetworkObject()
