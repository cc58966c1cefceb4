/*
 * Captures the same RequestModel<GetAllPlans.Params> type as AllPlansRequestToken, through its own
 * TypeToken subclass.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.core.methods.RequestModel

class AllPlansRequestToken2 : TypeToken<RequestModel<GetAllPlans.Params>>()
