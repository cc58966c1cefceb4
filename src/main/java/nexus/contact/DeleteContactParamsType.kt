/*
 * Captures the generic RequestModel<DeleteContact.Params> type for runtime reflection.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteContact
import nexus.core.methods.RequestModel

class DeleteContactParamsType : TypeToken<RequestModel<DeleteContact.Params>>()
