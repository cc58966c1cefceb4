/*
 * A second token for the same DocumentGetSets request model type as GetSetsRequestTypeToken.
 */
package nexus.passport

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.passport.methods.DocumentGetSets

class GetSetsRequestTypeTokenAlt : TypeToken<RequestModel<DocumentGetSets.Params>>()
