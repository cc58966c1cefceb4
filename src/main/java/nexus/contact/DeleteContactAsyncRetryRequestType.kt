package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteContact
import nexus.core.methods.RequestModel

/**
 * The delete contact RequestModel type for Type Token conversion.
 */
class DeleteContactAsyncRetryRequestType : TypeToken<RequestModel<DeleteContact.Params>>()
