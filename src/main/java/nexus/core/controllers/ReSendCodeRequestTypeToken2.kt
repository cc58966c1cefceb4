/*
 * Captures RequestModel<ReSendCode.Params>, the same type as ReSendCodeRequestTypeToken.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.ReSendCode

class ReSendCodeRequestTypeToken2 : TypeToken<RequestModel<ReSendCode.Params>>()
