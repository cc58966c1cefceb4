/*
 * Captures the ResponseModel<CreateChannel.Response> generic type for JSON decoding adapters.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.ResponseModel

internal class CreateDirectMessageResponseType:
    TypeToken<ResponseModel<CreateChannel.Response>>()
