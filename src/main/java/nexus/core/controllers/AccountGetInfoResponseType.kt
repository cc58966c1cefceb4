/*
 * Captures ResponseModel<AccountGetInfo.Response> as a runtime Type, despite generic erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo

class AccountGetInfoResponseType :
    TypeToken<ResponseModel<AccountGetInfo.Response>>()
