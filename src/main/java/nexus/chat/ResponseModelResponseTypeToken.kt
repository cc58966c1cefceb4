/*
 * Gson TypeToken subclass keeping ResponseModel<GetMessage.Response> intact at run time.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

class ResponseModelResponseTypeToken:TypeToken<ResponseModel<GetMessage.Response>>()
