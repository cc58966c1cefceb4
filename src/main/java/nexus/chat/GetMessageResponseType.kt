/*
 * Captures ResponseModel<GetMessage.Response> as a runtime type for decoding.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

class GetMessageResponseType : TypeToken<ResponseModel<GetMessage.Response>>()
