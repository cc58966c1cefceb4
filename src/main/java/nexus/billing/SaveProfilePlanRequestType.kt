package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.RequestModel

/**
 * Gson type token that keeps the generic type RequestModel<GetPlan.Params> at runtime.
 */
class SaveProfilePlanRequestType : TypeToken<RequestModel<GetPlan.Params>>()
