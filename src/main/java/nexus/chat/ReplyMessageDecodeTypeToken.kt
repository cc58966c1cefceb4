/*
 * Gson type token that keeps the ResponseModel<GetMessage.Response> generics at runtime for
 * decoding reply messages.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

class ReplyMessageDecodeTypeToken : TypeToken<ResponseModel<GetMessage.Response>>()
