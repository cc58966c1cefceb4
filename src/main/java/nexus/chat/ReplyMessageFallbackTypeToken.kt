/*
 * Gson type token for the same ResponseModel<GetMessage.Response> type as
 * ReplyMessageDecodeTypeToken.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

class ReplyMessageFallbackTypeToken : TypeToken<ResponseModel<GetMessage.Response>>()
