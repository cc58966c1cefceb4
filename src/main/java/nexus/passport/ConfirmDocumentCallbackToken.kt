/*
 * Carries the generic response type ResponseModel of ConfirmDocument.Response.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.ConfirmDocument

class ConfirmDocumentCallbackToken : TypeToken<ResponseModel<ConfirmDocument.Response>>()
