/*
 * Supplies the reflected generic type of RequestModel<AccountGetInfo.Params> for building JSON
 * adapters.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.AccountGetInfo

class AccountGetByUsernameRequestTypeToken : TypeToken<RequestModel<AccountGetInfo.Params>>()
