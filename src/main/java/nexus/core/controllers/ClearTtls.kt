/*
 * Runs the shared ClearTtlsDatabaseAction on the core database and discards its result.
 */
package nexus.core.controllers

import nexus.core.NCPCore

internal fun clearTtls() {
    NCPCore.instance.database.run(ClearTtlsDatabaseAction)
}
