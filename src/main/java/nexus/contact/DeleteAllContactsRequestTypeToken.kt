/*
 * Runtime type holder for RequestModel<DeleteAllContacts.Params>, used when converting delete-all
 * requests to and from JSON.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.DeleteAllContacts
import nexus.core.methods.RequestModel

internal class DeleteAllContactsRequestTypeToken : TypeToken<RequestModel<DeleteAllContacts.Params>>()
