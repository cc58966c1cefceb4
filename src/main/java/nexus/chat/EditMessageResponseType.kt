/*
 * Captures ResponseModel<EditMessage.Response> as a full generic reflective Type for decoding.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.EditMessage
import nexus.core.methods.ResponseModel

class EditMessageResponseType : TypeToken<ResponseModel<EditMessage.Response>>()
