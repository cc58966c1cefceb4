/*
 * Captures the full generic type ResponseModel<AuthPasswordLogin.Response> for type-based adapter
 * lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthPasswordLogin

class AuthPasswordCallbackResponseTypeToken : TypeToken<ResponseModel<AuthPasswordLogin.Response>>()
