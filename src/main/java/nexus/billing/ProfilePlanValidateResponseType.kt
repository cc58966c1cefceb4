/*
 * Holds the generic ResponseModel type that ProfilePlanValidateCallback passes to its JSON
 * adapter.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.core.methods.ResponseModel

class ProfilePlanValidateResponseType : TypeToken<ResponseModel<ProfilePlanValidate.Response>>()
