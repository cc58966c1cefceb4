/*
 * Same ResponseModel<ChannelAction.Response?> type as ChannelActionResponseType, held in a
 * separate TypeToken subclass.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.ChannelAction
import nexus.core.methods.ResponseModel

class ChannelActionResponseType2: TypeToken<ResponseModel<ChannelAction.Response?>>(){
}
