/*
 * Preserves the generic ResetApplication response type at runtime for ResetApplicationCallback's
 * adapter.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.passport.methods.ResetApplication

class ResetApplicationResponseTypeToken: TypeToken<ResponseModel<ResetApplication.Response>>()
