/*
 * Captures the same ResponseModel<GetAllPlans.Response> type as AllPlansResponseToken, through a
 * separate TypeToken subclass.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.core.methods.ResponseModel

class AllPlansResponseToken2 : TypeToken<ResponseModel<GetAllPlans.Response>>()
