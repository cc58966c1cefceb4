/*
 * Gson TypeToken subclass capturing ResponseModel<ProfilePlanSync.Response> at runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanSync
import nexus.core.methods.ResponseModel

class PlanSyncResponseToken : TypeToken<ResponseModel<ProfilePlanSync.Response>>()
