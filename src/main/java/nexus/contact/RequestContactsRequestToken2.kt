/*
 * Captures the same RequestModel of GetContacts.Params type as RequestContactsRequestToken.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.GetContacts
import nexus.core.methods.RequestModel

class RequestContactsRequestToken2 : TypeToken<RequestModel<GetContacts.Params>>()
