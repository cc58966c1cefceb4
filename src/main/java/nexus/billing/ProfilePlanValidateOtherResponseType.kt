/*
 * Captures the generic ResponseModel type of a profile plan validate response for JSON decoding.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.core.methods.ResponseModel

class ProfilePlanValidateOtherResponseType
    : TypeToken<ResponseModel<ProfilePlanValidate.Response>>()
