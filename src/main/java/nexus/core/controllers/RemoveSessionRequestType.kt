/*
 * Captures RequestModel<RemoveSessions.Params> as a Type whose generic argument survives erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.RemoveSessions

class RemoveSessionRequestType : TypeToken<RequestModel<RemoveSessions.Params>>()
