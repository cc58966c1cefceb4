/*
 * Carries the generic callback response type for building the JSON adapter.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.AmendApplication

class AmendApplicationCallbackToken : TypeToken<ResponseModel<AmendApplication.Response>>()
