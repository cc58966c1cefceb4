/*
 * A Gson type token that captures the generic request model type for message params.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

internal class RequestMessageAfterParamsToken: TypeToken<RequestModel<GetMessage.Params>>()
