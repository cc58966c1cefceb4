/*
 * Captures ResponseModel<CreateChannel.Response> as a runtime type, keeping its generic argument
 * for JSON adapters.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.ResponseModel

class CreateDirectMessageResponseToken : TypeToken<ResponseModel<CreateChannel.Response>>()
