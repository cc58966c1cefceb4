/*
 * Exposes ResponseModel<GetChannel.Response> as a full generic runtime type through the TypeToken
 * type property.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.ResponseModel

class GetChannelResponseTypeToken2 : TypeToken<ResponseModel<GetChannel.Response>>()
