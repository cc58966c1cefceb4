/*
 * Gson type token for the generic request model of GetPlan parameters.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.RequestModel

class SavePlanRequestToken : TypeToken<RequestModel<GetPlan.Params>>()
