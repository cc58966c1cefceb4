/*
 * Captures the generic type RequestModel<GetMessage.Params> at runtime through a Gson TypeToken
 * subclass.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class MessageLoadRequestToken : TypeToken<RequestModel<GetMessage.Params>>()
