/*
 * Gson type token naming the same ResponseModel<UpdatePushToken.Response> type;
 * UpdatePushTokenResponseHandler decodes with this one.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.UpdatePushToken

class UpdatePushTokenResponseTypeAlt :
    TypeToken<ResponseModel<UpdatePushToken.Response>>()
