/*
 * A second Gson TypeToken for the same RequestModel<ProfilePlanRegister.Params> type as
 * ProfilePlanRegisterRequestType.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.core.methods.RequestModel

class ProfilePlanRegisterRequestTypeAlt: TypeToken<RequestModel<ProfilePlanRegister.Params>>()
