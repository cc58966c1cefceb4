/*
 * Supplies the generic response type that TransactionAllResponseCallback uses when decoding
 * transaction lists.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.transaction.TransactionGetAll

class TransactionAllResponseType : TypeToken<ResponseModel<TransactionGetAll.Response>>()
