/*
 * Type token that keeps ResponseModel<ProfilePlanAssets.Response> available at runtime for the
 * JSON adapter.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.ProfilePlanAssets
import nexus.core.methods.ResponseModel

internal class RequestPlanAssetsResponseType : TypeToken<ResponseModel<ProfilePlanAssets.Response>>()
