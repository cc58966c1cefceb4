/*
 * Captures the full generic ResponseModel<GetProfile.Response> type used to build the JSON
 * decoder.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

internal class RemoteAccountsResponseType : TypeToken<ResponseModel<GetProfile.Response>>()
