/*
 * Captures RequestModel<GetProfile.Params> as a runtime generic type for JSON adapters.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetProfile

internal class CurrentAccountRequestType :
    TypeToken<RequestModel<GetProfile.Params>>()
