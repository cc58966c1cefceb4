/*
 * Gson TypeToken capturing RequestModel<GetProfile.Params> with its generic arguments kept at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.GetProfile

internal class RemoteAccountsRequestType : TypeToken<RequestModel<GetProfile.Params>>()
