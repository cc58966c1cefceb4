/*
 * Gson TypeToken subclass holding RequestModel<GetMessage.Params> as a runtime type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class MessageGetRequestToken: TypeToken<RequestModel<GetMessage.Params>>()
