/*
 * Gson TypeToken subclass holding RequestModel<SubmitDocument.Params> as a runtime type, generics
 * intact.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.SubmitDocument

internal class SubmitDocumentRequestToken:TypeToken<RequestModel<SubmitDocument.Params>>()
