package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.RequestModel

/** GSON TypeToken Instance */
class CreateDMRequestToken : TypeToken<RequestModel<CreateChannel.Params>>()
