/*
 * Captures the generic RequestModel<DeleteAllContacts.Params> type so it survives erasure at
 * runtime.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteAllContacts
import nexus.core.methods.RequestModel

class DeleteAllContactsParamsType : TypeToken<RequestModel<DeleteAllContacts.Params>>()
