/*
 * Gson type token giving the adapter the full ResponseModel<UpdatePushToken.Response> type despite
 * runtime erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.UpdatePushToken

class UpdatePushTokenResponseType :
    TypeToken<ResponseModel<UpdatePushToken.Response>>()
