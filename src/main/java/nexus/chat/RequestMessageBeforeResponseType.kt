package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

/** Type of the [GetMessage.Response] response model, used for decoding */
internal class RequestMessageBeforeResponseType : TypeToken<ResponseModel<GetMessage.Response>>()
