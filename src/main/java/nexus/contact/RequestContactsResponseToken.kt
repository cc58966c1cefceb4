/*
 * Captures ResponseModel of GetContacts.Response so the callback can decode responses.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.GetContacts
import nexus.core.methods.ResponseModel

class RequestContactsResponseToken : TypeToken<ResponseModel<GetContacts.Response>>()
