/*
 * Captures ResponseModel<GetProfile.Response> as a runtime generic type for JSON decoding
 * adapters.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

internal class CurrentAccountResponseType :
    TypeToken<ResponseModel<GetProfile.Response>>()
