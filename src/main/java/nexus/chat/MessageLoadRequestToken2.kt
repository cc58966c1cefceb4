/*
 * Holds the full RequestModel<GetMessage.Params> type for reflective JSON adapters that need it.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class MessageLoadRequestToken2 : TypeToken<RequestModel<GetMessage.Params>>()
