/*
 * Captures RequestModel<ValidCode.Params>, with its generic arguments, as a runtime Type.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.auth.ValidCode

class ValidCodeParamsType: TypeToken<RequestModel<ValidCode.Params>>()
