/*
 * Captures RequestModel<EditMessage.Params> as a runtime Type, so its type argument is not lost to
 * erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.EditMessage
import nexus.core.methods.RequestModel

class EditMessageParamsTypeToken: TypeToken<RequestModel<EditMessage.Params>>()
