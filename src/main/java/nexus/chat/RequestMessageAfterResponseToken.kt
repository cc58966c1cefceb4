/*
 * A Gson type token that carries the full generic response type, so message responses can be
 * decoded at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

internal class RequestMessageAfterResponseToken: TypeToken<ResponseModel<GetMessage.Response>>()
