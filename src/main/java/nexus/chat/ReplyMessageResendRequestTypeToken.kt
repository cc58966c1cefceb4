/*
 * Gson type token for the same RequestModel<GetMessage.Params> type as
 * ReplyMessageRequestTypeToken.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class ReplyMessageResendRequestTypeToken : TypeToken<RequestModel<GetMessage.Params>>()
