/*
 * Captures the same RequestModel<SourceGetAll.Params> type as SourceGetAllRequestType, as a
 * separate TypeToken subclass.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.source.SourceGetAll

class SourceGetAllRetryRequestType : TypeToken<RequestModel<SourceGetAll.Params>>()
