/*
 * Captures the full generic type of a GetMessageStatus response model for Gson.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessageStatus
import nexus.core.methods.ResponseModel

internal class SeenAccountsResponseType: TypeToken<ResponseModel<GetMessageStatus.Response>>()
