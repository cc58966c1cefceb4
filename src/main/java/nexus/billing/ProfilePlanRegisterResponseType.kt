/*
 * Captures ResponseModel<ProfilePlanRegister.Response?> as a Gson TypeToken so the nested generic
 * type survives erasure at runtime.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.core.methods.ResponseModel

class ProfilePlanRegisterResponseType: TypeToken<ResponseModel<ProfilePlanRegister.Response?>>()
