/*
 * Captures ResponseModel<SetAutoDelete.Response> so SetAutoDeleteCallback can build its decoder
 * from type.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetAutoDelete

internal class SetAutoDeleteResponseType : TypeToken<ResponseModel<SetAutoDelete.Response>>()
