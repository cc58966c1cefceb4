/*
 * Gson type token for a nullable `RequestModel` of nullable `MessageToSms` parameters.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.MessageToSms
import nexus.core.methods.RequestModel

class MessageToSmsRequestTypeToken: TypeToken<RequestModel<MessageToSms.Params?>?>()
