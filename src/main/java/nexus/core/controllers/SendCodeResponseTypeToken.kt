/*
 * Captures ResponseModel<SendCode.Response>; SendCodeCallback builds its Moshi adapter from this
 * type.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.SendCode

class SendCodeResponseTypeToken : TypeToken<ResponseModel<SendCode.Response>>()
