/*
 * Subclasses TypeToken so that RequestModel<ProfilePlanSync.Params> keeps its generic argument at
 * runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanSync
import nexus.core.methods.RequestModel

class PlanSyncRequestType : TypeToken<RequestModel<ProfilePlanSync.Params>>()
