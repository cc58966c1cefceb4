/*
 * Carries the generic request type RequestModel of ConfirmDocument.Params.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.ConfirmDocument

class ConfirmDocumentRequestToken : TypeToken<RequestModel<ConfirmDocument.Params>>()
