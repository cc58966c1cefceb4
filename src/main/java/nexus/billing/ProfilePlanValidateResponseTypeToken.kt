/*
 * Captures ResponseModel<ProfilePlanValidate.Response> as a Gson TypeToken;
 * ProfilePlanValidateResponseHandler passes its type to the JSON adapter lookup.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.core.methods.ResponseModel

internal class ProfilePlanValidateResponseTypeToken : TypeToken<ResponseModel<ProfilePlanValidate.Response>>()
