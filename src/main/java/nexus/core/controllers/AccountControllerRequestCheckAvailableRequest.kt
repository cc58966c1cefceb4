/*
 * Gson type token that keeps the full generic request type for availability checks.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.CheckAvailability

private typealias Params = CheckAvailability.Params
private typealias Request = RequestModel<Params>

class AccountControllerRequestCheckAvailableRequest : TypeToken<Request>()
