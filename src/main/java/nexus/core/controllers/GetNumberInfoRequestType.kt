/*
 * Keeps the generic type RequestModel<AccountGetInfo.Params> available at runtime for JSON
 * conversion.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.AccountGetInfo

class GetNumberInfoRequestType :TypeToken<RequestModel<AccountGetInfo.Params>>()
