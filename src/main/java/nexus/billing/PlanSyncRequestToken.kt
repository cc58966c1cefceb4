/*
 * Gson TypeToken subclass capturing RequestModel<ProfilePlanSync.Params> at runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanSync
import nexus.core.methods.RequestModel

class PlanSyncRequestToken : TypeToken<RequestModel<ProfilePlanSync.Params>>()
