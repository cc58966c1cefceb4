/*
 * Gson TypeToken that keeps the generic ResponseModel<GetChannel.Response> type at runtime for
 * decoding.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetChannel
import nexus.core.methods.ResponseModel

@Suppress("FunctionName")
class GetChannelsResponseType : TypeToken<ResponseModel<GetChannel.Response>>()
