/*
 * Captures the full generic profile response type for ProfileCallback's JSON adapter.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.GetProfile
import nexus.core.methods.ResponseModel

class ProfileCallbackTypeToken: TypeToken<ResponseModel<GetProfile.Response>>()
