/*
 * Captures the full generic type of a GetMessageStatus request model for Gson.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessageStatus
import nexus.core.methods.RequestModel

internal class SeenAccountsRequestType: TypeToken<RequestModel<GetMessageStatus.Params>>()
