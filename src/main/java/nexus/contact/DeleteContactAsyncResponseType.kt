package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteContact
import nexus.core.methods.ResponseModel

/**
 * The delete contact response type.
 */
class DeleteContactAsyncResponseType : TypeToken<ResponseModel<DeleteContact.Response>>()
