/*
 * Captures RequestModel<AuthPasswordLogin.Params> with its type argument intact for reflective
 * adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.auth.AuthPasswordLogin

class AuthPasswordRequestTypeToken : TypeToken<RequestModel<AuthPasswordLogin.Params>>()
