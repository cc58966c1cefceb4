/*
 * Emits a loading state, then the result of sending an SMS through the optional UI delegate; a
 * missing delegate or null reply becomes an error.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.LiveDataScope
import nexus.appui.utils.Resource
import nexus.chatui.ChatUiController

internal suspend fun LiveDataScope<Resource<String>>.sendBillingSmsEmission(
    profilePlanId: String,
    profileServiceId: String,
    phoneNumber: String,
    text: String
) {
    emit(Resource.loading(null))
    try {
        val smsSent = ChatUiController.delegate?.sendSms(profilePlanId, profileServiceId, phoneNumber, text)
        emit(smsSent?.let { Resource.success(it) } ?: Resource.error("Error send", null))
    } catch (e: Exception) {
        // Uses toString when the exception carries no message.
        emit(Resource.error(e.message ?: e.toString(), null))
    }
}
