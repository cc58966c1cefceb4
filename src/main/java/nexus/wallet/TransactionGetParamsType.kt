/*
 * Captures the full generic type RequestModel<TransactionGet.Params> as a Gson TypeToken.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.transaction.TransactionGet

class TransactionGetParamsType : TypeToken<RequestModel<TransactionGet.Params>>()
