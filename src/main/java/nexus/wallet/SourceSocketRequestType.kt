/*
 * Gson TypeToken keeping RequestModel<SourceGet.Params> for encoding socket source requests.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.source.SourceGet

internal class SourceSocketRequestType : TypeToken<RequestModel<SourceGet.Params>>()
