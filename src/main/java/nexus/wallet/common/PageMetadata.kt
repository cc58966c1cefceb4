/*
 * Serializable network model with no fields of its own.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class PageMetadata : NetworkObject()
