/*
 * Gson TypeToken that keeps the ResponseModel<GetRecipientsOfChannel.Response> type at runtime,
 * despite generic type erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.core.methods.ResponseModel

@Suppress("FunctionName")
class GetRecipientsResponseType : TypeToken<ResponseModel<GetRecipientsOfChannel.Response>>()
