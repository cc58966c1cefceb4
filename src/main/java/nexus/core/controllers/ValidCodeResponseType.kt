/*
 * Gson type token holding ResponseModel<AuthValidCode.Response> for decoding despite runtime
 * generic erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthValidCode

class ValidCodeResponseType :
    TypeToken<ResponseModel<AuthValidCode.Response>>()
