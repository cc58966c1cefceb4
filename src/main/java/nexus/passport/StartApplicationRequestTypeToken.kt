/*
 * Subclassing TypeToken keeps the full generic StartApplication request type available at runtime.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.passport.methods.StartApplication

class StartApplicationRequestTypeToken: TypeToken<RequestModel<StartApplication.Params>>()
