/*
 * Reflected RequestModel<ValidateTransferAccept.Params> type for building a transfer-accept
 * request adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.validate.ValidateTransferAccept

internal class ValidateTransferAcceptRequestType : TypeToken<RequestModel<ValidateTransferAccept.Params>>()
