/*
 * Captures RequestModel<GetMessage.Params> as a runtime Type, so its type argument is not lost to
 * erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class GetMessageParamsTypeToken: TypeToken<RequestModel<GetMessage.Params>>()
