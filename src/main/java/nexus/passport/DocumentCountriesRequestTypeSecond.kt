/*
 * Gson type token that captures the same RequestModel<DocumentGetCountries.Params> type as
 * DocumentCountriesRequestType.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.DocumentGetCountries

class DocumentCountriesRequestTypeSecond : TypeToken<RequestModel<DocumentGetCountries.Params>>()
