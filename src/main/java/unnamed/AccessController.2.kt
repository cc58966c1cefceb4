package unnamed

import nexus.core.NCPCore
import nexus.core.util.Storage

val NCPCore.access: AccessController
    get() {
        val value = storage.storage["AccessController"]
        // A missing entry or one not wrapped in Storage.Value counts as uninitialised, so the next
        // line throws.
        val controller = if (value is Storage.Value<*>) value.value as AccessController else null
        return controller ?: throw Exception("AccessController not inited")
    }
