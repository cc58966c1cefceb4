/*
 * Captures the same RequestModel<GetMessage.Params> generic type for Gson.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.RequestModel

class GetMessageRequestTypeAlt : TypeToken<RequestModel<GetMessage.Params>>()
