/*
 * Captures ResponseModel<MessageDelete.Response> for the callback's JSON adapter, so its generic
 * argument survives erasure.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.MessageDelete
import nexus.core.methods.ResponseModel

internal class MessageDeleteCallbackResponseType: TypeToken<ResponseModel<MessageDelete.Response>>()
