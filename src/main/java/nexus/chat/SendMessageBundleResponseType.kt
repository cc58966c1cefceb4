/*
 * Type token holding ResponseModel<BundleMessageStruct.Response> so the reply decoders get the
 * full generic type.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.BundleMessageStruct
import nexus.core.methods.ResponseModel

class SendMessageBundleResponseType : TypeToken<ResponseModel<BundleMessageStruct.Response>>()
