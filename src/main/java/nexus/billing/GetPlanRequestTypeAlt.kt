package nexus.billing

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.RequestModel

/**
 * Type token of the request model for the get-plan request.
 */
class GetPlanRequestTypeAlt : com.google.gson.reflect.TypeToken<RequestModel<GetPlan.Params>>()
