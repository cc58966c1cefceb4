/*
 * Gson TypeToken that keeps the generic type RequestModel<GetChannel.Params> available at runtime.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.RequestModel

@Suppress("FunctionName")
class GetChannelsRequestType : TypeToken<RequestModel<GetChannel.Params>>()
