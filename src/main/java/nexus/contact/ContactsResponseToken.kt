/*
 * Captures the full generic contact-synchronization ResponseModel type for JSON decoding.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.ContactSynchronization
import nexus.core.methods.ResponseModel

class ContactsResponseToken: TypeToken<ResponseModel<ContactSynchronization.Response>>()
