package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.transaction.TransactionGet

/**
 * Keeps the nullable-result ResponseModel generic type for the Moshi adapters in the callback and
 * handler.
 */
class TransactionGetResponseType : TypeToken<ResponseModel<TransactionGet.Response?>>()
