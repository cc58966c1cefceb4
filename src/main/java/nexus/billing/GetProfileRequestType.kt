/*
 * Captures the full generic type of a GetProfile request for JSON adapters.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.GetProfile
import nexus.core.methods.RequestModel

class GetProfileRequestType : TypeToken<RequestModel<GetProfile.Params>>()
