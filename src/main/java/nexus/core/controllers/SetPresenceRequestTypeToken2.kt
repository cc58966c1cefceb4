/*
 * Captures the same type as SetPresenceRequestTypeToken: RequestModel of SetPresence.Params.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetPresence

class SetPresenceRequestTypeToken2: TypeToken<RequestModel<SetPresence.Params>>()
