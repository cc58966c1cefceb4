/*
 * Keeps the generic DocumentGetSets response model type available at runtime for JSON decoding.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.DocumentGetSets

class GetSetsCallbackResponseType : TypeToken<ResponseModel<DocumentGetSets.Response>>()
