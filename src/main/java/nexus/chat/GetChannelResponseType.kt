/*
 * Carries the unerased ResponseModel type for GetChannel responses through Gson's TypeToken.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.ResponseModel

class GetChannelResponseType : TypeToken<ResponseModel<GetChannel.Response>>()
