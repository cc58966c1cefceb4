package nexus.billing

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity

/**
 * checkBalance suspends, so it must be called from a coroutine.
 */
interface BillingDelegate {

    suspend fun checkBalance(amount: Int): Boolean

    fun openTopUpBalance(activity: Activity, profilePaymentSource: String)
    fun openSupportChat(activity: AppCompatActivity, containerId: Int)
}
