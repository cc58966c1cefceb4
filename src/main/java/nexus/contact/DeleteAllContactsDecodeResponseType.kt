/*
 * Captures the generic ResponseModel<DeleteAllContacts.Response> type for the decode handler's
 * Moshi adapter.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteAllContacts
import nexus.core.methods.ResponseModel

class DeleteAllContactsDecodeResponseType : TypeToken<ResponseModel<DeleteAllContacts.Response>>()
