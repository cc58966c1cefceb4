/*
 * A Gson type token for ResponseModel of GetMessageReactions.Response, which keeps the generic
 * type at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessageReactions
import nexus.core.methods.ResponseModel

class ReactionsResponseType: TypeToken<ResponseModel<GetMessageReactions.Response>>()
