/*
 * Turns a ContactObject into the ContactParams sent for contact synchronization. Only the id,
 * local id, type, first and last name and phone numbers are carried over. Every other field is
 * null, and every other list is an empty array.
 */
@file:JvmName("ContactObjectContactParamsKt")

package nexus.contact.extensions

import nexus.contact.methods.ContactSynchronization
import nexus.contact.models.ContactObject
import nexus.core.methods.publicmethods.PublicContact

fun ContactObject.getContactParams(): ContactSynchronization.ContactParams {
    // Only entities whose eType is exactly "phone" are kept, each mapped to its value and label.
    // Other entity types are dropped.
    val phones = this.entities.filter { it.eType == "phone" }.map {
        PublicContact.Phone(it.value, it.eLabel)
    }

    // contactType falls back to "person" when null. The arguments are positional, so their order
    // must match the ContactParams constructor.
    val params = ContactSynchronization.ContactParams(id, localId, contactType ?: "person",
        null, null,
        this.firstName,
        this.lastName,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        phones.toTypedArray(),
        arrayOf<PublicContact.Email>(),
        arrayOf<PublicContact.Payvand>(),
        arrayOf<PublicContact.IM>(),
        arrayOf<PublicContact.PostalAddress>(),
        arrayOf<PublicContact.SocialProfile>(),
        null, null
    )
    return params
}
