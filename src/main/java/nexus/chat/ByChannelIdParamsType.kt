/*
 * Captures RequestModel<GetChannel.Params> as a runtime type through a Gson TypeToken subclass.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.RequestModel

class ByChannelIdParamsType: TypeToken<RequestModel<GetChannel.Params>>(){
}
