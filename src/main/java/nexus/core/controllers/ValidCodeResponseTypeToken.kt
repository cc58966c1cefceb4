/*
 * Captures ResponseModel<AuthValidCode.Response> as a full generic type for JSON adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthValidCode

internal class ValidCodeResponseTypeToken : TypeToken<ResponseModel<AuthValidCode.Response>>() {}
