/*
 * A second TypeToken with the same ResponseModel<ProfilePlanRegister.Response?> type, used by
 * ProfilePlanRegisterResponseHandler.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.core.methods.ResponseModel

class ProfilePlanRegisterResponseTypeAlt: TypeToken<ResponseModel<ProfilePlanRegister.Response?>>()
