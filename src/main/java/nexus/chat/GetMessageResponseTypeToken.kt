/*
 * Captures ResponseModel<GetMessage.Response> as a runtime Type, so its type argument is not lost
 * to erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

class GetMessageResponseTypeToken: TypeToken<ResponseModel<GetMessage.Response>>()
