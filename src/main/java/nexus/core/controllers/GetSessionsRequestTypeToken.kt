/*
 * Captures RequestModel<GetSessions.Params> as a reflective Type for adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.session.GetSessions

class GetSessionsRequestTypeToken : TypeToken<RequestModel<GetSessions.Params>>()
