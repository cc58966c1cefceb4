/*
 * Subclasses TypeToken to keep RequestModel<GetAllPlans.Params> available as a runtime generic
 * Type.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.core.methods.RequestModel

class AllPlansRequestToken : TypeToken<RequestModel<GetAllPlans.Params>>()
