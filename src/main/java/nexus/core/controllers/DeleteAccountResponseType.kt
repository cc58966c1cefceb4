/*
 * Runtime Type for ResponseModel<DeleteAccount.Response>, passed by the callback and decoder to
 * the JSON adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.DeleteAccount

internal class DeleteAccountResponseType : TypeToken<ResponseModel<DeleteAccount.Response>>()
