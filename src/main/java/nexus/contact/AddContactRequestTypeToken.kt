/*
 * Captures RequestModel<AddContact.Params> as a runtime type for JSON conversion.
 */
package nexus.contact

import com.google.gson.reflect.TypeToken

import nexus.contact.methods.AddContact
import nexus.core.methods.RequestModel

internal class AddContactRequestTypeToken : TypeToken<RequestModel<AddContact.Params>>()
