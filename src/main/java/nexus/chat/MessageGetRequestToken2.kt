/*
 * A separate TypeToken subclass yielding the same RequestModel<GetMessage.Params> type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class MessageGetRequestToken2: TypeToken<RequestModel<GetMessage.Params>>()
