/*
 * Subclassing Gson's TypeToken keeps RequestModel<MessageToSms.Params> available as a runtime
 * type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.MessageToSms
import nexus.core.methods.RequestModel

class MessageConvertRequestToken: TypeToken<RequestModel<MessageToSms.Params>>()
