// Stand-in for com.google.android.gms.wallet.AutoResolveHelper of Google Pay (play-services-wallet
// is not served at any version tried): no payment can be made here, so a result carries no status.
package com.google.android.gms.wallet

import android.content.Intent
import com.google.android.gms.common.api.Status

object AutoResolveHelper {
    /** Result code of a payment request that ended in an error. */
    const val RESULT_ERROR = 1

    /** Always null: the stand-in makes no payment request, so none ends with a status. */
    @JvmStatic
    fun getStatusFromIntent(data: Intent?): Status? = null
}
