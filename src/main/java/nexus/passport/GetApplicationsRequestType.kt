/*
 * A Gson TypeToken that holds the complete RequestModel<GetApplication.Params> type for JSON
 * adapter lookup.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.passport.methods.GetApplication

internal class GetApplicationsRequestType : TypeToken<RequestModel<GetApplication.Params>>()
