/*
 * Captures the generic RequestModel type of profile plan validate params for JSON adapters.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.core.methods.RequestModel

class ProfilePlanValidateOtherRequestType
    : TypeToken<RequestModel<ProfilePlanValidate.Params>>()
