/*
 * Gson type token that captures RequestModel<ConfirmDocument.Params>, so the generic parameter
 * survives erasure at runtime.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.ConfirmDocument

class ConfirmDocumentRequestType : TypeToken<RequestModel<ConfirmDocument.Params>>()
