/*
 * Captures RequestModel<TransactionGet.Params> as a full generic type readable at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.transaction.TransactionGet

class TransactionGetRequestType : TypeToken<RequestModel<TransactionGet.Params>>()
