/*
 * Keeps the generic type RequestModel<GetMessageStatus.Params> available at runtime despite
 * erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessageStatus
import nexus.core.methods.RequestModel

class MessageSeenRequestType : TypeToken<RequestModel<GetMessageStatus.Params>>()
