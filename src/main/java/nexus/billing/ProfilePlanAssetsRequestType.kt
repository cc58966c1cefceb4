/*
 * Captures RequestModel<ProfilePlanAssets.Params> so its type arguments survive erasure at
 * runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.ProfilePlanAssets
import nexus.core.methods.RequestModel

internal class ProfilePlanAssetsRequestType : TypeToken<RequestModel<ProfilePlanAssets.Params>>()
