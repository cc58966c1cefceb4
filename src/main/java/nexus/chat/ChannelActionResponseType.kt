/*
 * Runtime type ResponseModel<ChannelAction.Response?> that ChannelActionCallback hands to the JSON
 * adapter for decoding.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.ChannelAction
import nexus.core.methods.ResponseModel

class ChannelActionResponseType: TypeToken<ResponseModel<ChannelAction.Response?>>(){
}
