/*
 * Subclassing TypeToken keeps the generic type RequestModel<GetProfile.Params> available at
 * runtime despite erasure.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.GetProfile
import nexus.core.methods.RequestModel

class UpdateProfilePlansRequestType : TypeToken<RequestModel<GetProfile.Params>>()
