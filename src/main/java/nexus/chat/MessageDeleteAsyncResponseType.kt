/*
 * Captures ResponseModel<MessageDelete.Response> as a runtime Type, so its generic argument
 * survives erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.MessageDelete
import nexus.core.methods.ResponseModel

internal class MessageDeleteAsyncResponseType : TypeToken<ResponseModel<MessageDelete.Response>>()
