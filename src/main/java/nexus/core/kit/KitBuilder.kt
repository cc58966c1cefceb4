package nexus.core.kit

import nexus.core.NCPCore

/**
 * Factory that creates a Kit linked to the given core.
 */
interface KitBuilder {
    fun build(core: NCPCore): Kit
}
