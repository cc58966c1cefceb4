/*
 * Gson type token for the same RequestModel<UpdatePushToken.Params> type as
 * UpdatePushTokenRequestType.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.UpdatePushToken

class UpdatePushTokenRequestTypeAlt : TypeToken<RequestModel<UpdatePushToken.Params>>()
