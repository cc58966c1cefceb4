/*
 * Type token for ResponseModel<ProfilePlanAssetSelect.Response>. It captures the same type as
 * RequestPlanAssetsSelectResponseType.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanAssetSelect
import nexus.core.methods.ResponseModel

internal class RequestPlanAssetsSelectCallbackResponseType : TypeToken<ResponseModel<ProfilePlanAssetSelect.Response>>()
