/*
 * Captures the full generic type RequestModel<ReSendCode.Params> for reflection-based
 * serialization.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.ReSendCode

class ReSendCodeRequestTypeToken : TypeToken<RequestModel<ReSendCode.Params>>()
