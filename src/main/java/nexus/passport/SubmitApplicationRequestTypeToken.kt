/*
 * Subclassing TypeToken keeps the generic type RequestModel<SubmitApplication.Params> available at
 * runtime.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.passport.methods.SubmitApplication

internal class SubmitApplicationRequestTypeToken: TypeToken<RequestModel<SubmitApplication.Params>>()
