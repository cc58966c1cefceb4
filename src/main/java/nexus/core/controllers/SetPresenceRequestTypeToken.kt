/*
 * Gson TypeToken subclass that keeps RequestModel<SetPresence.Params> as a runtime Type.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetPresence

class SetPresenceRequestTypeToken: TypeToken<RequestModel<SetPresence.Params>>()
