/*
 * Gives the handler ResponseModel<MessageToSms.Response> as a runtime type through Gson's
 * TypeToken.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken

import nexus.chat.methods.message.MessageToSms
import nexus.core.methods.ResponseModel

class MessageConvertResponseToken: TypeToken<ResponseModel<MessageToSms.Response>>()
