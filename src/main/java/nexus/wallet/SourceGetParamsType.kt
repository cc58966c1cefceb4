/*
 * TypeToken that captures RequestModel of SourceGet.Params as a generic type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.source.SourceGet

class SourceGetParamsType : TypeToken<RequestModel<SourceGet.Params>>()
