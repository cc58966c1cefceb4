/*
 * Gson type token that captures the same ResponseModel<DocumentGetCountries.Response> type as
 * DocumentCountriesResponseType.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.DocumentGetCountries

class DocumentCountriesResponseTypeSecond : TypeToken<ResponseModel<DocumentGetCountries.Response>>()
