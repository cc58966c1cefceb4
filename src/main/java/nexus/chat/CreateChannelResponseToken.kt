package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.ResponseModel

/**
 * GSON TypeToken Instance. Subclass keeps the full generic response type available at runtime for
 * adapters.
 */
class CreateChannelResponseToken : TypeToken<ResponseModel<CreateChannel.Response>>()
