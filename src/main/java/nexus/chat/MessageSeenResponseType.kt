/*
 * Keeps the generic type ResponseModel<GetMessageStatus.Response> available at runtime; its
 * getType() is what callers pass to a Moshi adapter.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessageStatus
import nexus.core.methods.ResponseModel

class MessageSeenResponseType : TypeToken<ResponseModel<GetMessageStatus.Response>>()
