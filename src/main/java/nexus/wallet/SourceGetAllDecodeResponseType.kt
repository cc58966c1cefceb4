/*
 * Captures ResponseModel<SourceGetAll.Response> as a generic Type for SourceGetAllDecodeHandler's
 * JSON adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.source.SourceGetAll

class SourceGetAllDecodeResponseType : TypeToken<ResponseModel<SourceGetAll.Response>>()
