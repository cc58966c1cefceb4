/*
 * Carries the generic ResponseModel type for MessageDelete replies past erasure for JSON decoding.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.MessageDelete
import nexus.core.methods.ResponseModel

class DeleteMessageResponseTypeToken : TypeToken<ResponseModel<MessageDelete.Response>>()
