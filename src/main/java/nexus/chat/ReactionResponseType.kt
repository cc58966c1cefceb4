/*
 * Gson type token for the generic reaction ResponseModel, used by ReactionRequestCallback.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.ReactionMessage
import nexus.core.methods.ResponseModel

class ReactionResponseType: TypeToken<ResponseModel<ReactionMessage.Response>>()
