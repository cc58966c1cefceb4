/*
 * Gson type token for the generic response model of GetPlan responses.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.ResponseModel

class SavePlanResponseToken : TypeToken<ResponseModel<GetPlan.Response>>()
