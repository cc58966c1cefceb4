package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.ResponseModel

/**
 * This gives us a class to represent the response model type
 */
class GetChannelResponseTokenAlt : TypeToken<ResponseModel<GetChannel.Response>>()
