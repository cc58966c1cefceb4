/*
 * Captures the full generic type ResponseModel<ReSendCode.Response> for reflection-based decoding.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ReSendCode

class ReSendCodeDecodeTypeToken : TypeToken<ResponseModel<ReSendCode.Response>>()
