/*
 * Captures ResponseModel<ProfilePlanRoute.Response?> as a Gson TypeToken so the nested generic
 * type survives erasure.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.core.methods.ResponseModel

class ProfilePlanRouteResponseType: TypeToken<ResponseModel<ProfilePlanRoute.Response?>>()
