/*
 * Captures RequestModel<ChannelAction.Params> as a runtime type via a Gson TypeToken subclass.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.ChannelAction
import nexus.core.methods.RequestModel

class ChannelActionParamsType: TypeToken<RequestModel<ChannelAction.Params>>(){
}
