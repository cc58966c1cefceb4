/*
 * Gson type token for decoding a nullable `ResponseModel` of `MessageToSms.Response`.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.MessageToSms
import nexus.core.methods.ResponseModel

class MessageToSmsResponseTypeToken: TypeToken<ResponseModel<MessageToSms.Response?>?>()
