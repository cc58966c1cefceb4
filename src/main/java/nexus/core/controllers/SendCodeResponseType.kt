/*
 * Type token for ResponseModel<AuthSendCode.Response>, used by SendCodeResponseHandler to build
 * its adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthSendCode

class SendCodeResponseType : TypeToken<ResponseModel<AuthSendCode.Response>>()
