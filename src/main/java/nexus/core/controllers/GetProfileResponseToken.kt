/*
 * Captures ResponseModel<GetProfile.Response> as a runtime Type for picking the JSON adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

class GetProfileResponseToken :
    TypeToken<ResponseModel<GetProfile.Response>>()
