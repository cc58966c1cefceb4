/*
 * Gives extension, property and plain-function ways to fetch the ContactKit kept in core storage.
 * It also adds a syncContacts field key.
 */
@file:JvmName("ContactKitKt")

package nexus.contact

import nexus.core.NCPCore
import nexus.core.util.FieldKey

fun NCPCore.getContactKit(): ContactKit {
    // Throws until ContactKit's init has stored itself under this key.
    return this.storage["ContactKit"] as? ContactKit ?: throw Exception("ContactKit not inited")
}

/** The property and plain-function forms the callers use. */
val NCPCore.contactKit: ContactKit @JvmName("contactKitOf") get() = getContactKit()

@JvmName("contactKitFor")
fun getContactKit(core: NCPCore): ContactKit = core.getContactKit()

val FieldKey.Companion.syncContacts: FieldKey
    get() = FieldKey("syncContacts")
