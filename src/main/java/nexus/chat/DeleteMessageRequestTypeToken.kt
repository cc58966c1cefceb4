/*
 * Carries the generic RequestModel type for MessageDelete parameters past erasure for JSON
 * mapping.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.MessageDelete
import nexus.core.methods.RequestModel

class DeleteMessageRequestTypeToken : TypeToken<RequestModel<MessageDelete.Params>>()
