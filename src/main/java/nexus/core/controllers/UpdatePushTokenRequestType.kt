/*
 * Gson type token keeping RequestModel<UpdatePushToken.Params> available at runtime despite
 * erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.UpdatePushToken

class UpdatePushTokenRequestType : TypeToken<RequestModel<UpdatePushToken.Params>>()
