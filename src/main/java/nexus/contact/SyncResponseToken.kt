/*
 * Captures the ResponseModel type that SyncContactsCallback uses when decoding sync responses.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.ContactSynchronization
import nexus.core.methods.ResponseModel

class SyncResponseToken: TypeToken<ResponseModel<ContactSynchronization.Response>>()
