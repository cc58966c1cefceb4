/*
 * Captures ResponseModel<ValidCode.Response> as a runtime generic Type, which ValidCodeCallback
 * uses to decode bodies.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ValidCode

class ValidCodeCallbackResponseType: TypeToken<ResponseModel<ValidCode.Response>>()
