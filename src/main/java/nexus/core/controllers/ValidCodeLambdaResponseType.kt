/*
 * Runtime generic Type of ResponseModel<ValidCode.Response>, which ValidCodeResponseHandler passes
 * to its adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ValidCode

class ValidCodeLambdaResponseType: TypeToken<ResponseModel<ValidCode.Response>>()
