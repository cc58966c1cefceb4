/*
 * Captures the same RequestModel params type as SyncRequestParamsToken, in a separate class.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.ContactSynchronization
import nexus.core.methods.RequestModel

class SyncRequestParamsTokenAlt: TypeToken<RequestModel<ContactSynchronization.Params>>()
