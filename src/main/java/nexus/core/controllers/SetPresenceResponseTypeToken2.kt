/*
 * Captures ResponseModel<SetPresence.Response>; SetPresenceResponseHandler passes its type to the
 * decoder.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPresence

class SetPresenceResponseTypeToken2: TypeToken<ResponseModel<SetPresence.Response>>()
