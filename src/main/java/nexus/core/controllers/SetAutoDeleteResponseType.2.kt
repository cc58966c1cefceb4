package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetAutoDelete

/**
 * Keeps the generic ResponseModel type at runtime so the JSON adapter can decode
 * SetAutoDelete.Response.
 */
internal class SetAutoDeleteResponseType: TypeToken<ResponseModel<SetAutoDelete.Response>>()
