/*
 * Gson type token for an availability-check response wrapped in ResponseModel.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.CheckAvailability

class AccountControllerRequestCheckAvailableResponse : TypeToken<ResponseModel<CheckAvailability.Response>>()
