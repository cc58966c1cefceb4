/*
 * Gson type token keeping ResponseModel<InviteContact.Response> generic arguments available at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.InviteContact

class InviteContactResponseToken : TypeToken<ResponseModel<InviteContact.Response>>()
