/*
 * Captures ResponseModel<ReSendCode.Response>; callbacks use its type to build the Moshi adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ReSendCode

class ReSendCodeResponseTypeToken : TypeToken<ResponseModel<ReSendCode.Response>>()
