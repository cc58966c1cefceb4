/*
 * Captures the same RequestModel<ChannelAction.Params> type as ChannelActionParamsType, as a
 * separate class.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.ChannelAction
import nexus.core.methods.RequestModel

class ChannelActionParamsType2: TypeToken<RequestModel<ChannelAction.Params>>(){
}
