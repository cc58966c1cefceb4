/*
 * Type token that keeps the generic ResponseModel<AccountGetInfo.Response> type available at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo

class AccountGetNumberInfoSyncResponseTypeToken : TypeToken<ResponseModel<AccountGetInfo.Response>>()
