/*
 * Subclassing TypeToken keeps RequestModel<GetPlan.Params?>? readable at runtime as a full generic
 * Type through getType().
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.RequestModel

internal class GetPlanRequestType : TypeToken<RequestModel<GetPlan.Params?>?>()
