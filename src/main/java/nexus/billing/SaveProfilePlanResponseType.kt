package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.ResponseModel

/**
 * Gson type token that keeps the generic type ResponseModel<GetPlan.Response> at runtime.
 */
class SaveProfilePlanResponseType : TypeToken<ResponseModel<GetPlan.Response>>()
