/*
 * Gson type token for a response wrapping a ChannelGetActiveCall.Response, keeping the generic
 * argument at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.core.methods.ResponseModel

class ChannelGetActiveCallResponseType : TypeToken<ResponseModel<ChannelGetActiveCall.Response>>() {
}
