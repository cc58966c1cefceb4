package us.jalrelin.app.app

import android.accounts.AccountManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * A bound Service that lazily instantiates the authenticator
 * and exposes its binder.
 */
class AccountAuthenticatorService : Service() {
    private var authenticator: AccountAuthenticator? = null

    /**
     * Created on first bind and reused for the lifetime of this Service.
     */
    private fun getAuthenticator() : AccountAuthenticator {
        if (authenticator == null) {
            authenticator = AccountAuthenticator(this)
        }
        return authenticator!!
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    override fun onBind(intent: Intent): IBinder? {
        // Only the account manager bind action gets the authenticator binder. A null or different
        // action gets none.
        if(intent.action.equals(AccountManager.ACTION_AUTHENTICATOR_INTENT, ignoreCase = false)){
            return getAuthenticator().iBinder
        }
        return null
    }
}
