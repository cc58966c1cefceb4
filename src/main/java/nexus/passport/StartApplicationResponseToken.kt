/*
 * Names the Gson type ResponseModel<StartApplication.Response> as a reusable TypeToken.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.StartApplication

internal class StartApplicationResponseToken : TypeToken<ResponseModel<StartApplication.Response>>()
