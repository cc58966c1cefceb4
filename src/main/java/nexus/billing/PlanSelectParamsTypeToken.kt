/*
 * Captures RequestModel<PlanSelect.Params> as a Gson TypeToken, so the generic type arguments
 * survive erasure.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.PlanSelect
import nexus.core.methods.RequestModel

internal class PlanSelectParamsTypeToken : TypeToken<RequestModel<PlanSelect.Params>>()
