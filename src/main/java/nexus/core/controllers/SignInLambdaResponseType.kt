/*
 * Runtime generic Type of ResponseModel<SignIn.Response>, which SignInResponseHandler uses for its
 * adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.SignIn

class SignInLambdaResponseType: TypeToken<ResponseModel<SignIn.Response>>()
