/*
 * Captures ResponseModel<RemoveSessions.Response> as a generic Type for building the JSON adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.RemoveSessions

class RemoveSessionResponseType :
    TypeToken<ResponseModel<RemoveSessions.Response>>()
