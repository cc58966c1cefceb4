/*
 * Captures ResponseModel<SetPresence.Response> as a runtime Type; SetPresenceCallback decodes with
 * its type.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPresence

class SetPresenceResponseTypeToken: TypeToken<ResponseModel<SetPresence.Response>>()
