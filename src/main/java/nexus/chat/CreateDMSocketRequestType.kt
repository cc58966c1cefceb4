/*
 * Captures the generic RequestModel<CreateChannel.Params> type for Gson, for socket requests.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.RequestModel

class CreateDMSocketRequestType : TypeToken<RequestModel<CreateChannel.Params>>()
