/*
 * Captures the generic type ResponseModel<SourceGet.Response> so it is available at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.source.SourceGet

internal class SourceGetDecodeType: TypeToken<ResponseModel<SourceGet.Response>>()
