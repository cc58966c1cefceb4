/*
 * A second Gson TypeToken with the same RequestModel<ProfilePlanRoute.Params?> type as
 * ProfilePlanRouteRequestType.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.core.methods.RequestModel

class ProfilePlanRouteRequestTypeAlt: TypeToken<RequestModel<ProfilePlanRoute.Params?>>()
