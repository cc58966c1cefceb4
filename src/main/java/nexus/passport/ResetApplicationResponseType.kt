/*
 * Keeps the generic ResetApplication response model type available at runtime for JSON.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.ResetApplication

class ResetApplicationResponseType : TypeToken<ResponseModel<ResetApplication.Response>>()
