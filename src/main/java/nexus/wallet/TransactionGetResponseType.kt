package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.transaction.TransactionGet

/**
 * Captures the full generic response type for TransactionGet so its result can be decoded into
 * TransactionGet.Response, for the Moshi adapters in the callback and handler.
 */
class TransactionGetResponseType : TypeToken<ResponseModel<TransactionGet.Response>>()
