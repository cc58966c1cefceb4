/*
 * Runtime type ResponseModel<GetChannel.Response?> passed to the JSON adapter when GetChannel
 * replies are decoded.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.ResponseModel

class ByChannelIdResponseType: TypeToken<ResponseModel<GetChannel.Response?>>(){
}
