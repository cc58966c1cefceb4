/*
 * A second TypeToken with the same ResponseModel<ProfilePlanRoute.Response?> type, used by
 * ProfilePlanRouteResponseHandler.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.core.methods.ResponseModel

class ProfilePlanRouteResponseTypeAlt: TypeToken<ResponseModel<ProfilePlanRoute.Response?>>()
