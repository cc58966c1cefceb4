/*
 * TypeToken's anonymous-subclass capture keeps the nullable RequestModel<GetPlan.Params?> generic
 * type available at runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.methods.RequestModel

internal class GetPlanWithInfoRequestType : TypeToken<RequestModel<GetPlan.Params?>?>()
