@file:JvmName("ContactKitKt")

package nexus.contact

import nexus.core.NCPCore
import nexus.core.util.FieldKey

/**
 * Throws until a ContactKit's init has stored it under "ContactKit".
 */
fun NCPCore.getContactKit(): ContactKit {
    return this.storage["ContactKit"] as? ContactKit ?: throw Exception("ContactKit not inited")
}

val FieldKey.Companion.syncContacts: FieldKey
    get() = FieldKey("syncContacts")
