/*
 * A second Gson type token for the same RequestModel of GetMessageReactions.Params type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessageReactions
import nexus.core.methods.RequestModel

class ReactionsRequestTypeAlt: TypeToken<RequestModel<GetMessageReactions.Params>>()
