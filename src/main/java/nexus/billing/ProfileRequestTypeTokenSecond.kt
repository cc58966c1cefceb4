/*
 * A second token capturing the same generic profile request model type.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.GetProfile
import nexus.core.methods.RequestModel

class ProfileRequestTypeTokenSecond : TypeToken<RequestModel<GetProfile.Params>>()
