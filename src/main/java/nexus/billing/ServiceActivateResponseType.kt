/*
 * Keeps the generic ResponseModel<ProfilePlanServiceActivate.Response> type available at runtime
 * for Moshi adapter lookup.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceActivate
import nexus.core.methods.ResponseModel

internal class ServiceActivateResponseType : TypeToken<ResponseModel<ProfilePlanServiceActivate.Response>>()
