/*
 * Keeps the generic type ResponseModel<AccountGetInfo.Response> available at runtime for JSON
 * parsing.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo

class GetNumberInfoResponseType:TypeToken<ResponseModel<AccountGetInfo.Response>>()
