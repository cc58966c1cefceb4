/*
 * Captures ResponseModel<SendCode.Response> as a full generic type for decoding.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.SendCode

class SendCodeDecodeTypeToken : TypeToken<ResponseModel<SendCode.Response>>()
