/*
 * Captures the generic RequestModel<ProfilePlanRemove.Params> type, keeping its type argument for
 * reflective serializers.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanRemove
import nexus.core.methods.RequestModel

internal class PlanRemoveRequestType : TypeToken<RequestModel<ProfilePlanRemove.Params>>()
