/*
 * Captures ResponseModel<MessageDelete.Response> as a generic Type, which both delete handlers
 * pass to the JSON adapter.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.MessageDelete
import nexus.core.methods.ResponseModel

class DeleteMessageResponseType : TypeToken<ResponseModel<MessageDelete.Response>>()
