package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.RequestModel

/**
 * This gives us a class to represent the request model type
 */
class GetChannelRequestToken : TypeToken<RequestModel<GetChannel.Params>>()
