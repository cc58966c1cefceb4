/*
 * Gson type token that captures ResponseModel<ConfirmDocument.Response>, so the generic parameter
 * survives erasure at runtime.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.ConfirmDocument

class ConfirmDocumentResponseType : TypeToken<ResponseModel<ConfirmDocument.Response>>()
