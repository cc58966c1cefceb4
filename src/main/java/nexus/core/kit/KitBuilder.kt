/*
 * Abstract factory that creates a Kit bound to a given NCPCore.
 */
package nexus.core.kit

import nexus.core.NCPCore

abstract class KitBuilder {
    abstract fun build(core: NCPCore): Kit
}
