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

    /**
     * The user's plans changed on the server (a billing.profile push); called off the main thread.
     */
    fun onPlanActivate(userId: String, active: Boolean)
}
