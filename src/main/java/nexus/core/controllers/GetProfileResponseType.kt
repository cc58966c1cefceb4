/*
 * Captures ResponseModel<GetProfile.Response> as a runtime Type, despite generic erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

class GetProfileResponseType :
    TypeToken<ResponseModel<GetProfile.Response>>()
