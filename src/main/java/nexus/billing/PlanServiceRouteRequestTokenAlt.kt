/*
 * Gson TypeToken subclass capturing the same RequestModel<PlanServiceRoute.Params> type at
 * runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.core.methods.RequestModel

class PlanServiceRouteRequestTokenAlt : TypeToken<RequestModel<PlanServiceRoute.Params>>()
