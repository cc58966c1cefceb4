/*
 * Type token that keeps the generic RequestModel<AccountGetInfo.Params> type available at runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.AccountGetInfo

class AccountGetNumberInfoRequestTypeToken2 : TypeToken<RequestModel<AccountGetInfo.Params>>()
