/*
 * Carries only the id of a suspended profile.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject

class ProfileSuspended(var id: String): NetworkObject()
