/*
 * Gson type token that keeps the RequestModel<GetMessage.Params> generics available at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class ReplyMessageRequestTypeToken : TypeToken<RequestModel<GetMessage.Params>>()
