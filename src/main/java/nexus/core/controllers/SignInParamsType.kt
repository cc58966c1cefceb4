/*
 * Captures RequestModel<SignIn.Params>, with its generic arguments kept, as a runtime Type.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.auth.SignIn

class SignInParamsType: TypeToken<RequestModel<SignIn.Params>>()
