/*
 * Captures RequestModel<AccountGetInfo.Params> as a runtime Type, despite generic erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.AccountGetInfo

class AccountGetInfoRequestType :
    TypeToken<RequestModel<AccountGetInfo.Params>>()
