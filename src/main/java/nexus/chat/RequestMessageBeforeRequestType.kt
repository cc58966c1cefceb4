/*
 * Gson type token for a request model carrying GetMessage parameters.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

internal class RequestMessageBeforeRequestType : TypeToken<RequestModel<GetMessage.Params>>()
