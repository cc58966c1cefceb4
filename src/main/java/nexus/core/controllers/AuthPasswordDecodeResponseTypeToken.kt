/*
 * Holds ResponseModel<AuthPasswordLogin.Response> as a reflective Type, which
 * AuthPasswordDecodeLambda reads to build its adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthPasswordLogin

class AuthPasswordDecodeResponseTypeToken : TypeToken<ResponseModel<AuthPasswordLogin.Response>>()
