/*
 * Runtime Type for ResponseModel<GetProfile.Response>, used by the JSON adapters of the callback
 * and the decode listener.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.GetProfile
import nexus.core.methods.ResponseModel

class UpdateProfilePlansResponseType : TypeToken<ResponseModel<GetProfile.Response>>()
