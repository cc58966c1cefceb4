/*
 * Carries the generic response type for the decode handler's JSON adapter.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.AmendApplication

class AmendApplicationDecodeToken : TypeToken<ResponseModel<AmendApplication.Response>>()
