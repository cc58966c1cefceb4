/*
 * Captures the full generic type of a SourceGet response model for JSON adapters.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.source.SourceGet

class SourceGetResponseToken : TypeToken<ResponseModel<SourceGet.Response>>()
