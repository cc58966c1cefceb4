/*
 * Captures ResponseModel<AddContact.Response> at runtime so the adapter can decode nested results.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.AddContact
import nexus.core.methods.ResponseModel

internal class AddContactResponseTypeToken : TypeToken<ResponseModel<AddContact.Response>>()
