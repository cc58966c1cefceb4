package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.RequestModel

/**
 * GSON TypeToken Instance. Declares the same generic request type as CreateChannelRequestToken,
 * as a separate class.
 */
class CreateChannelRequestToken2 : TypeToken<RequestModel<CreateChannel.Params>>()
