/*
 * Gson type token for a request whose params are ChannelGetActiveCall.Params.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.core.methods.RequestModel

class ChannelGetActiveCallRequestType : TypeToken<RequestModel<ChannelGetActiveCall.Params>>() {
}
