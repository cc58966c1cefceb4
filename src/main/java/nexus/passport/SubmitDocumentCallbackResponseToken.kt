/*
 * Gson TypeToken subclass keeping ResponseModel<SubmitDocument.Response> for
 * SubmitDocumentCallback's body decoding.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.SubmitDocument

internal class SubmitDocumentCallbackResponseToken:TypeToken<ResponseModel<SubmitDocument.Response>>()
