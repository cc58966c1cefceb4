/*
 * Gson TypeToken keeping ResponseModel<SourceGet.Response> for decoding HTTP source replies.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.source.SourceGet

internal class SourceHttpResponseType : TypeToken<ResponseModel<SourceGet.Response>>()
