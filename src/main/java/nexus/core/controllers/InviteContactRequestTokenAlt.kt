/*
 * Gson type token for RequestModel<InviteContact.Params>, used as a separate token class.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.InviteContact

class InviteContactRequestTokenAlt : TypeToken<RequestModel<InviteContact.Params>>()
