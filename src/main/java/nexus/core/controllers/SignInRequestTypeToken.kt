/*
 * Captures RequestModel<SignIn.Params> as a full generic type for reflection.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.SignIn

class SignInRequestTypeToken : TypeToken<RequestModel<SignIn.Params>>()
