/*
 * Runs a ProfileSourceOrderUpdate for the given keys on the core database.
 */
package nexus.wallet

import nexus.core.NCPCore

internal fun saveProfileSourceOrder(profileSources: Array<String>) {

    NCPCore.instance.database.run(ProfileSourceOrderUpdate(profileSources))
}
