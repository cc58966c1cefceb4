/*
 * Captures the generic type RequestModel of GetContacts.Params for JSON adapters.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.GetContacts
import nexus.core.methods.RequestModel

class RequestContactsRequestToken : TypeToken<RequestModel<GetContacts.Params>>()
