/*
 * Captures the generic ResponseModel<DeleteContact.Response> type for the callback's Moshi
 * adapter.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteContact
import nexus.core.methods.ResponseModel

class DeleteContactResponseType : TypeToken<ResponseModel<DeleteContact.Response>>()
