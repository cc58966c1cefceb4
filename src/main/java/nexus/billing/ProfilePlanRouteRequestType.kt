/*
 * Captures RequestModel<ProfilePlanRoute.Params?> as a Gson TypeToken so the nullable params type
 * survives erasure.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.core.methods.RequestModel

class ProfilePlanRouteRequestType: TypeToken<RequestModel<ProfilePlanRoute.Params?>>()
