/*
 * Declares the same RequestModel<SubmitApplication.Params> type as
 * SubmitApplicationRequestTypeToken, held by its own class.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.passport.methods.SubmitApplication

internal class SubmitApplicationRequestTypeToken2: TypeToken<RequestModel<SubmitApplication.Params>>()
