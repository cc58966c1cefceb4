/*
 * Captures ResponseModel<AccountGetInfo.Response> as a runtime Type, used by the decode action.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo

class AccountGetNumberInfoDecodeResponseTypeToken : TypeToken<ResponseModel<AccountGetInfo.Response>>()
