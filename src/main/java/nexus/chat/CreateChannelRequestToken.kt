package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.RequestModel

/**
 * GSON TypeToken Instance. Subclass keeps the full generic request type available at runtime for
 * adapters.
 */
class CreateChannelRequestToken : TypeToken<RequestModel<CreateChannel.Params>>()
