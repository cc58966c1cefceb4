package nexus.billing

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.ResponseModel

/**
 * Type token of the response model for the get-plan request.
 */
class GetPlanResponseTypeAlt : com.google.gson.reflect.TypeToken<ResponseModel<GetPlan.Response>>()
