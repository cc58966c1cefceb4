/*
 * Subclassing TypeToken fixes RequestModel<RemoveSessions.Params> as a full generic type for JSON
 * adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.RemoveSessions

class RemoveSessionRequestToken : TypeToken<RequestModel<RemoveSessions.Params>>()
