/*
 * Supplies the full generic response type that TransactionAllDecoder uses to decode
 * transaction-list responses.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.transaction.TransactionGetAll

@Suppress("KotlinConstantConditions")
class TransactionAllDecodeType : TypeToken<ResponseModel<TransactionGetAll.Response>>()
