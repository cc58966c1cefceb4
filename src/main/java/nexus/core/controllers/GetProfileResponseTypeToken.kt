/*
 * Supplies the reflected generic type of ResponseModel<GetProfile.Response> for building JSON
 * adapters.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

class GetProfileResponseTypeToken :
    TypeToken<ResponseModel<GetProfile.Response>>()
