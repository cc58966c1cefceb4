/*
 * Gson TypeToken keeping the generic RequestModel<SetAutoDelete.Params> type available at runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetAutoDelete

internal class SetAutoDeleteParamsType : TypeToken<RequestModel<SetAutoDelete.Params>>()
