/*
 * Gives GetSetsResponseHandler the runtime type of the DocumentGetSets response model for decoding
 * replies.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.passport.methods.DocumentGetSets

class GetSetsResponseTypeToken : TypeToken<ResponseModel<DocumentGetSets.Response>>()
