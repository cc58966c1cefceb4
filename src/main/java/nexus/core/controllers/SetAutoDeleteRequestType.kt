/*
 * Same captured type as SetAutoDeleteParamsType: RequestModel<SetAutoDelete.Params> with its
 * arguments.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetAutoDelete

internal class SetAutoDeleteRequestType : TypeToken<RequestModel<SetAutoDelete.Params>>()
