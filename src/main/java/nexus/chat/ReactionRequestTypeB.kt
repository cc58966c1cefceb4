/*
 * Same generic request type as ReactionRequestType, as a separate token class.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.ReactionMessage
import nexus.core.methods.RequestModel

class ReactionRequestTypeB: TypeToken<RequestModel<ReactionMessage.Params>>()
