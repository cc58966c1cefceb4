/*
 * Captures RequestModel<ProfilePlanActivate.Params> as a full generic type so its type arguments
 * survive erasure at runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.core.methods.RequestModel

internal class ProfilePlanActivateRequestType : TypeToken<RequestModel<ProfilePlanActivate.Params>>()
