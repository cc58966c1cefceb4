/*
 * Captures the generic RequestModel<ContactSynchronization.Params> type so that a JSON adapter
 * keeps its type arguments.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.ContactSynchronization
import nexus.core.methods.RequestModel

class RequestParamsTypeToken : TypeToken<RequestModel<ContactSynchronization.Params>>()
