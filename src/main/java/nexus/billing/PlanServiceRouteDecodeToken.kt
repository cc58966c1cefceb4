/*
 * Gson TypeToken subclass capturing ResponseModel<PlanServiceRoute.Response>, so the generic
 * argument survives at runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.core.methods.ResponseModel

class PlanServiceRouteDecodeToken : TypeToken<ResponseModel<PlanServiceRoute.Response>>()
