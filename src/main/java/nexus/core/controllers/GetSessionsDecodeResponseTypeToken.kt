/*
 * Captures ResponseModel<GetSessions.Response> with its type argument kept, by subclassing Gson's
 * TypeToken.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.session.GetSessions

class GetSessionsDecodeResponseTypeToken : TypeToken<ResponseModel<GetSessions.Response>>()
