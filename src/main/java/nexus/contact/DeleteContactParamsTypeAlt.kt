/*
 * Second token for the same RequestModel<DeleteContact.Params> generic type.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteContact
import nexus.core.methods.RequestModel

class DeleteContactParamsTypeAlt : TypeToken<RequestModel<DeleteContact.Params>>()
