/*
 * Same generic response type as ReactionResponseType; ReactionResponseHandler decodes through this
 * one.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.ReactionMessage
import nexus.core.methods.ResponseModel

class ReactionResponseTypeB: TypeToken<ResponseModel<ReactionMessage.Response>>()
