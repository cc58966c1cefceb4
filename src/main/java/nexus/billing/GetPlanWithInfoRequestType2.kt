/*
 * Declares the same request Type as GetPlanWithInfoRequestType, RequestModel<GetPlan.Params?>?,
 * captured through a TypeToken subclass.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.RequestModel

internal class GetPlanWithInfoRequestType2 : TypeToken<RequestModel<GetPlan.Params?>?>()
