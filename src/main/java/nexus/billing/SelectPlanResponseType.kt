/*
 * Captures ResponseModel<PlanSelect.Response> as a runtime generic Type for JSON adapter lookup.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.plan.PlanSelect
import nexus.core.methods.ResponseModel

class SelectPlanResponseType: TypeToken<ResponseModel<PlanSelect.Response>>()
