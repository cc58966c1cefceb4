/*
 * Type token that keeps ResponseModel<ProfilePlanAssetSelect.Response> available at runtime for
 * decoding.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanAssetSelect
import nexus.core.methods.ResponseModel

internal class RequestPlanAssetsSelectResponseType : TypeToken<ResponseModel<ProfilePlanAssetSelect.Response>>()
