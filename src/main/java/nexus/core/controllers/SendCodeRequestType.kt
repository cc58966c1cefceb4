/*
 * Captures RequestModel<AuthSendCode.Params> as a Type whose generic argument survives erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.AuthSendCode

class SendCodeRequestType : TypeToken<RequestModel<AuthSendCode.Params>>()
