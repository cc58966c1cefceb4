/*
 * Captures the RequestModel<CreateChannel.Params> generic type for JSON serialisation.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.RequestModel

internal class CreateDirectMessageParamsType :
    TypeToken<RequestModel<CreateChannel.Params>>()
