/*
 * Captures ResponseModel<SignIn.Response> as a runtime generic Type, which SignInCallback uses to
 * decode bodies.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.SignIn

class SignInCallbackResponseType: TypeToken<ResponseModel<SignIn.Response>>()
