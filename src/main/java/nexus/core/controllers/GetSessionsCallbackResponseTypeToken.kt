/*
 * Captures ResponseModel<GetSessions.Response> as a Type, which GetSessionsCallback uses to build
 * its JSON adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.session.GetSessions

class GetSessionsCallbackResponseTypeToken : TypeToken<ResponseModel<GetSessions.Response>>()
