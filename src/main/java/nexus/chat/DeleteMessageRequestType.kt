/*
 * Captures RequestModel<MessageDelete.Params> as a full generic reflective Type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.MessageDelete
import nexus.core.methods.RequestModel

class DeleteMessageRequestType : TypeToken<RequestModel<MessageDelete.Params>>()
