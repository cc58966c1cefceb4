/*
 * A separate TypeToken subclass yielding the same ResponseModel<GetMessage.Response> type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

class MessageGetResponseToken2: TypeToken<ResponseModel<GetMessage.Response>>()
