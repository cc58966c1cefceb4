/*
 * Gson type token that captures RequestModel<DocumentGetCountries.Params>, so the generic
 * parameter survives erasure at runtime.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.DocumentGetCountries

class DocumentCountriesRequestType : TypeToken<RequestModel<DocumentGetCountries.Params>>()
