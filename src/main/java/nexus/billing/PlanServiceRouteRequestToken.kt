/*
 * Gson TypeToken subclass capturing RequestModel<PlanServiceRoute.Params> with its generic
 * argument intact.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.core.methods.RequestModel

class PlanServiceRouteRequestToken : TypeToken<RequestModel<PlanServiceRoute.Params>>()
