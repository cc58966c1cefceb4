package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.validate.ValidateTransferSend

/**
 * Captures the same generic type as ValidateTransferSendRequestType1.
 */
internal class ValidateTransferSendRequestType3 : TypeToken<RequestModel<ValidateTransferSend.Params>>()
