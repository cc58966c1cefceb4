/*
 * A Gson type token for RequestModel of GetMessageReactions.Params, which keeps the generic type
 * at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessageReactions
import nexus.core.methods.RequestModel

class ReactionsRequestType: TypeToken<RequestModel<GetMessageReactions.Params>>()
