/*
 * Captures the generic response envelope type for decoding bundle-message results carrying
 * BundleMessageStruct.Response.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.BundleMessageStruct
import nexus.core.methods.ResponseModel

class BundleMessageResponseType: TypeToken<ResponseModel<BundleMessageStruct.Response>>()
