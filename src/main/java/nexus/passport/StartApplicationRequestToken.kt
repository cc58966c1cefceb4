/*
 * Names the Gson type RequestModel<StartApplication.Params> as a reusable TypeToken.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.StartApplication

internal class StartApplicationRequestToken : TypeToken<RequestModel<StartApplication.Params>>()
