/*
 * Type token for ResponseModel<AuthSendCode.Response>, used by AuthSendCodeCallback when building
 * its adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthSendCode

class SendCodeCallbackResponseType :
    TypeToken<ResponseModel<AuthSendCode.Response>>()
