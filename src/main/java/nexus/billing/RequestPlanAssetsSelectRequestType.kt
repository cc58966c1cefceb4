/*
 * Type token for RequestModel<ProfilePlanAssetSelect.Params>. It captures the same type as
 * RequestPlanAssetsSelectParamsType.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanAssetSelect
import nexus.core.methods.RequestModel

internal class RequestPlanAssetsSelectRequestType : TypeToken<RequestModel<ProfilePlanAssetSelect.Params>>()
