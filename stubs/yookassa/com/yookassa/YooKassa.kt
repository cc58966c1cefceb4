// Stand-in for the YooKassa payment SDK's payment launch (no registry serves the SDK): no payment
// screen can open here, so every payment ends unpaid and is reported as cancelled.
package com.yookassa

import androidx.fragment.app.FragmentActivity

/** The state reported when a payment ends without being paid. */
const val PAYMENT_CANCELLED = "cancelled"

/**
 * Would open the payment at [confirmationUrl] for [paymentId] over [activity]; this stand-in
 * answers "not paid" at once by reporting [PAYMENT_CANCELLED] to [updateState].
 */
fun launchYooKassaPayment(
    confirmationUrl: String,
    activity: FragmentActivity,
    paymentId: String,
    updateState: (value: String) -> Unit
) {
    updateState(PAYMENT_CANCELLED)
}
