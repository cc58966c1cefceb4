/*
 * Supplies the full ResponseModel<GetMessage.Response> type that MessageLoadCallback passes to the
 * JSON adapter.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.GetMessage
import nexus.core.methods.ResponseModel

class MessageLoadResponseToken : TypeToken<ResponseModel<GetMessage.Response>>()
