/*
 * Captures ResponseModel<GetProfile.Response> as one runtime type so adapters decode concrete
 * profile responses.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.GetProfile
import nexus.core.methods.ResponseModel

class GetProfileResponseType : TypeToken<ResponseModel<GetProfile.Response>>()
