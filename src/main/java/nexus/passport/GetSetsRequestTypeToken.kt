/*
 * Keeps the generic DocumentGetSets request model type available at runtime for JSON.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.DocumentGetSets

class GetSetsRequestTypeToken : TypeToken<RequestModel<DocumentGetSets.Params>>()
