/*
 * Captures RequestModel<EditMessage.Params> as a full generic reflective Type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.EditMessage
import nexus.core.methods.RequestModel

class EditMessageRequestType : TypeToken<RequestModel<EditMessage.Params>>()
