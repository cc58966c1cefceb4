package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.ResponseModel

/**
 * This gives us a class to represent the response model type
 */
class GetChannelResponseToken : TypeToken<ResponseModel<GetChannel.Response>>()
