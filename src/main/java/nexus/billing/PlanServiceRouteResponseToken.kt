/*
 * Gson TypeToken subclass capturing ResponseModel<PlanServiceRoute.Response> for the Moshi adapter
 * lookup.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.core.methods.ResponseModel

class PlanServiceRouteResponseToken : TypeToken<ResponseModel<PlanServiceRoute.Response>>()
