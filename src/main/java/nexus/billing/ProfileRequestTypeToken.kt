/*
 * Captures the generic profile request model type, including its parameter type.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.GetProfile
import nexus.core.methods.RequestModel

class ProfileRequestTypeToken : TypeToken<RequestModel<GetProfile.Params>>()
