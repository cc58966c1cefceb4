/*
 * Captures the generic RequestModel<CreateChannel.Params> type for Gson, for HTTP requests.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.chat.CreateChannel
import nexus.core.methods.RequestModel

class CreateDMHttpRequestType : TypeToken<RequestModel<CreateChannel.Params>>()
