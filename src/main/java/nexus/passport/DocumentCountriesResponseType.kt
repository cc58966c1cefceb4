/*
 * Gson type token that captures ResponseModel<DocumentGetCountries.Response>, which
 * DocumentCountriesCallback uses to decode replies.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.DocumentGetCountries

class DocumentCountriesResponseType : TypeToken<ResponseModel<DocumentGetCountries.Response>>()
