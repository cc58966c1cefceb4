/*
 * Captures RequestModel<MessageDelete.Params> as a runtime Type, so its generic argument survives
 * erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.MessageDelete
import nexus.core.methods.RequestModel

internal class MessageDeleteAsyncParamsType: TypeToken<RequestModel<MessageDelete.Params>>()
