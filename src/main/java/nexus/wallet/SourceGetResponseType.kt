/*
 * TypeToken for ResponseModel of SourceGet.Response, used by the HTTP callback.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.source.SourceGet

class SourceGetResponseType : TypeToken<ResponseModel<SourceGet.Response>>()
