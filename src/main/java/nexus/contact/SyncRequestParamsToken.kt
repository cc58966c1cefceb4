/*
 * Captures the generic RequestModel type of contact-synchronization params for JSON adapters.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.ContactSynchronization
import nexus.core.methods.RequestModel

class SyncRequestParamsToken: TypeToken<RequestModel<ContactSynchronization.Params>>()
