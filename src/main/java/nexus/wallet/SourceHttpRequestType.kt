/*
 * Gson TypeToken keeping RequestModel<SourceGet.Params> for HTTP request encoding.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.source.SourceGet

internal class SourceHttpRequestType : TypeToken<RequestModel<SourceGet.Params>>()
