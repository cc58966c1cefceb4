/*
 * Keeps the generic type ResponseModel of PublicCall available at runtime for JSON adapters.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

class EndpointReportPublicCallToken: TypeToken<ResponseModel<PublicCall>>()
