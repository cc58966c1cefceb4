package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.ResponseModel

/**
 * This class overrides [TypeToken] so we maintain the correct type during de / serialization of the API
 * requests and server responses.
 */
class CreateDMResponseType : TypeToken<ResponseModel<CreateChannel.Response>>()
