// Stand-in for com.google.android.gms.wallet.PaymentData of Google Pay (play-services-wallet is not
// served at any version tried): no payment can be made here, so a result never holds payment data.
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData private constructor() {
    companion object {
        /** Always null: the stand-in answers "not paid". */
        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = null
    }
}
