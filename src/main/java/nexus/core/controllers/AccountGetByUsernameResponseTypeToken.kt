/*
 * Supplies the generic type of ResponseModel<AccountGetInfo.Response> that the username lookup
 * handlers pass to the adapter factory.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo

class AccountGetByUsernameResponseTypeToken : TypeToken<ResponseModel<AccountGetInfo.Response>>()
