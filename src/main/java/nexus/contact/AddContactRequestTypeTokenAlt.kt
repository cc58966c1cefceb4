/*
 * A second runtime type holder for RequestModel<AddContact.Params>, identical in structure.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.AddContact
import nexus.core.methods.RequestModel

internal class AddContactRequestTypeTokenAlt : TypeToken<RequestModel<AddContact.Params>>()
