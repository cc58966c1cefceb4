/*
 * Captures the generic ResponseModel<DeleteAllContacts.Response> type for the network callback's
 * Moshi adapter.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteAllContacts
import nexus.core.methods.ResponseModel

class DeleteAllContactsResponseType : TypeToken<ResponseModel<DeleteAllContacts.Response>>()
