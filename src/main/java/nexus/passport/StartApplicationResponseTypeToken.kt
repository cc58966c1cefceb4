/*
 * Subclassing TypeToken keeps the full generic StartApplication response type available at
 * runtime.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.passport.methods.StartApplication

class StartApplicationResponseTypeToken: TypeToken<ResponseModel<StartApplication.Response>>()
