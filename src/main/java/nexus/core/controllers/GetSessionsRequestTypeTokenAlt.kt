/*
 * A second token for the same RequestModel<GetSessions.Params> type, keeping its parameter through
 * subclassing.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.session.GetSessions

class GetSessionsRequestTypeTokenAlt : TypeToken<RequestModel<GetSessions.Params>>()
