/*
 * Runtime Type for ResponseModel<CheckAvailability.Response>, passed by the callback and decoder
 * to the JSON adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.CheckAvailability

internal class CheckAvailabilityResponseType : TypeToken<ResponseModel<CheckAvailability.Response>>()
