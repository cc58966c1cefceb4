package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.ResponseModel

/**
 * Keeps the generic argument so the JSON adapter can decode the nested Response.
 */
class CreateDMResponseType : TypeToken<ResponseModel<CreateChannel.Response>>()
