/*
 * Holds the same generic type as TransactionAllRequestType: RequestModel of
 * TransactionGetAll.Params.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.transaction.TransactionGetAll

class TransactionAllRequestTypeAlt : TypeToken<RequestModel<TransactionGetAll.Params>>()
