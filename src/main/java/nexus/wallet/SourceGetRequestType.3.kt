package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.source.SourceGet

/**
 * Type token that keeps the RequestModel<SourceGet.Params> generics past erasure, read through
 * .type.
 */
internal class SourceGetRequestType: TypeToken<RequestModel<SourceGet.Params>>()
