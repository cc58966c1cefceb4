/*
 * Captures the same type as the params token: RequestModel of SourceGet.Params.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.source.SourceGet

class SourceGetRequestType : TypeToken<RequestModel<SourceGet.Params>>()
