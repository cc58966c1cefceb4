/*
 * Gson TypeToken subclass holding ResponseModel<GetMessage.Response> as a runtime type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

class MessageGetResponseToken: TypeToken<ResponseModel<GetMessage.Response>>()
