/*
 * Gives GetPlanCallback and GetPlanDecodeHandler the runtime Type of
 * ResponseModel<GetPlan.Response>? for their JSON adapter.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.ResponseModel

internal class GetPlanResponseType : TypeToken<ResponseModel<GetPlan.Response>?>()
