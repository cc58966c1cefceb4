/*
 * Same ResponseModel<AddContact.Response> runtime type, used by AddContactResponseHandler for
 * decoding.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.AddContact
import nexus.core.methods.ResponseModel

internal class AddContactResponseTypeTokenAlt : TypeToken<ResponseModel<AddContact.Response>>()
