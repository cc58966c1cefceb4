package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessageReactions
import nexus.core.methods.ResponseModel

/**
 * Type token for the reactions response model.
 */
class ReactionsResponseToken: TypeToken<ResponseModel<GetMessageReactions.Response?>?>()
