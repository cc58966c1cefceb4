/*
 * Captures RequestModel<ProfilePlanRegister.Params> as a Gson TypeToken so the parameterised type
 * survives erasure.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.core.methods.RequestModel

class ProfilePlanRegisterRequestType: TypeToken<RequestModel<ProfilePlanRegister.Params>>()
