/*
 * Captures the same ResponseModel of GetContacts.Response type as RequestContactsResponseToken.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken
import nexus.contact.methods.GetContacts
import nexus.core.methods.ResponseModel

class RequestContactsResponseToken2 : TypeToken<ResponseModel<GetContacts.Response>>()
