/*
 * TypeToken that keeps ResponseModel of SourceGet.Response as a runtime generic type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.source.SourceGet

class SourceGetDecodeResponseType : TypeToken<ResponseModel<SourceGet.Response>>()
