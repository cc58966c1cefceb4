/*
 * Carries the unerased RequestModel type for GetChannel parameters through Gson's TypeToken.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.RequestModel

class GetChannelRequestType : TypeToken<RequestModel<GetChannel.Params>>()
