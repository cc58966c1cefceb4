/*
 * Preserves ResponseModel<ProfilePlanSync.Response?> as a runtime Type; both plan sync decoders
 * build adapters from it.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanSync
import nexus.core.methods.ResponseModel

class PlanSyncResponseType : TypeToken<ResponseModel<ProfilePlanSync.Response?>>()
