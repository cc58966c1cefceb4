/*
 * Supplies GetPlanWithInfoCallback's adapter with the runtime Type
 * ResponseModel<GetPlan.Response>?, the same Type as GetPlanResponseType.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.ResponseModel

internal class GetPlanWithInfoResponseType : TypeToken<ResponseModel<GetPlan.Response>?>()
