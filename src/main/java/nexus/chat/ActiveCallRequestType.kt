/*
 * Carries the unerased RequestModel type for active-call parameters through Gson's TypeToken.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.core.methods.RequestModel

class ActiveCallRequestType : TypeToken<RequestModel<ChannelGetActiveCall.Params>>()
