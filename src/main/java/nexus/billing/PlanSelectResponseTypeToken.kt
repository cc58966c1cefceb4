/*
 * Captures ResponseModel<PlanSelect.Response> as a Gson TypeToken, so the generic type arguments
 * survive erasure.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.plan.PlanSelect
import nexus.core.methods.ResponseModel

internal class PlanSelectResponseTypeToken : TypeToken<ResponseModel<PlanSelect.Response>>()
