/*
 * Subclassing TypeToken fixes ResponseModel<RemoveSessions.Response> as a full generic type for
 * JSON adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.RemoveSessions

class RemoveSessionResponseToken : TypeToken<ResponseModel<RemoveSessions.Response>>()
