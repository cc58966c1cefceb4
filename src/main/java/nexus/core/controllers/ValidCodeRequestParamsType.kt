/*
 * Captures the same RequestModel<ValidCode.Params> runtime Type as ValidCodeParamsType, but in a
 * separate class.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.auth.ValidCode

class ValidCodeRequestParamsType: TypeToken<RequestModel<ValidCode.Params>>()
