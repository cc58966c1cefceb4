package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.ResponseModel

/** GSON TypeToken Instance */
class CreateDMResponseToken : TypeToken<ResponseModel<CreateChannel.Response>>()
