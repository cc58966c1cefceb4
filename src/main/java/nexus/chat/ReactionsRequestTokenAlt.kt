package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessageReactions
import nexus.core.methods.RequestModel

/** Type token for the reactions request model. */
class ReactionsRequestTokenAlt: TypeToken<RequestModel<GetMessageReactions.Params>>()
