/*
 * Connects the app's own account record to Android's AccountManager. The companion helpers
 * register an account under a fixed type with its auth token, remove an account, list the accounts
 * of that type, and read back the token of the first one. The authenticator overrides answer
 * requests from the system. Adding an account is passed on to MainActivity through an intent in
 * the result bundle. getAuthToken serves only the token already cached by addAndroidAccount, and
 * returns an error bundle when the token type differs or nothing is cached. The helpers use the
 * MainApplication instance, while the overrides use the context given at construction.
 */
package us.jalrelin.app.app

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import us.jalrelin.app.MainApplication
import us.jalrelin.app.ui.MainActivity

class AccountAuthenticator(private val mContext: Context) : AbstractAccountAuthenticator(mContext) {

    companion object {
        const val APP_ACCOUNT_TYPE = "nexus.app.account"

        const val APP_AUTH_TOKEN_TYPE = "JWT_TOKEN"

        /**
         * The account name is the core account's accountId. When isAddingNewAccount is true, the
         * Android account is first created with an empty password and no extras; otherwise only
         * the token on the existing entry is replaced. Both branches store the token, so the peek
         * in getAuthToken below can find it.
         */
        fun addAndroidAccount(ncpAccount: nexus.core.kit.Account, isAddingNewAccount: Boolean) {
            val accountManager = AccountManager.get(MainApplication.instance)
            val acc = Account(ncpAccount.accountId, APP_ACCOUNT_TYPE)
            val token = ncpAccount.config.authToken
            if (isAddingNewAccount) {
                accountManager.addAccountExplicitly(acc, "", null)
                accountManager.setAuthToken(acc, APP_AUTH_TOKEN_TYPE, token)
            } else {
                accountManager.setAuthToken(acc, APP_AUTH_TOKEN_TYPE, token)
            }
        }

        fun removeAndroidAccount(account: Account) {
            val accountManager = AccountManager.get(MainApplication.instance)
            try {
                // With no callback and no handler, the returned future is not awaited, so the
                // result of the removal is never checked here; only exceptions thrown by the call
                // itself are caught.
                accountManager.removeAccount(account, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Returns every Android account of the app type; an empty result is returned as a new
         * empty array.
         */
        fun getAndroidAccounts() : Array<Account> {
            val am = AccountManager.get(MainApplication.instance)
            val accounts = am.getAccountsByType(APP_ACCOUNT_TYPE)
            return if (accounts.size == 0) {
                arrayOf()
            } else {
                accounts
            }
        }

        /**
         * Reads the token of the first account of the app type, or returns null when there is no
         * such account or the lookup throws. blockingGetAuthToken waits for this authenticator's
         * getAuthToken, so the value is the cached token. Because it blocks, AccountManager
         * forbids calling it on the main thread.
         */
        fun getAndroidToken() : String? {
            val accountManager = AccountManager.get(MainApplication.instance)
            val acc = getAndroidAccounts().firstOrNull()
            if (acc != null) {
                try {
                    val tkn = accountManager.blockingGetAuthToken(acc, APP_AUTH_TOKEN_TYPE, true)
                    Log.d("MainController", "GetToken Bundle is " + if (tkn != null) "present" else "null")
                    return tkn
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }

    /**
     * Does not create the account here. The bundle holds an intent for MainActivity carrying the
     * requested account type, the token type and an account_add_future flag, and AccountManager
     * launches that activity.
     */
    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?, requiredFeatures: Array<String>?, options: Bundle?): Bundle? {
        val intent = Intent(mContext, MainActivity::class.java)
        intent.putExtra("account_type", accountType)
        intent.putExtra("account_auth_token_type", authTokenType)
        intent.putExtra("account_add_future", true)
        val bundle = Bundle()
        bundle.putParcelable(AccountManager.KEY_INTENT, intent)
        return bundle
    }

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? {
        return Bundle()
    }

    /**
     * For example, "JWT_TOKEN" with a non-empty cached token yields the account name, type and
     * token. Any other type, or an empty or missing cached token, yields only KEY_ERROR_MESSAGE,
     * and no sign-in intent is offered.
     */
    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account, authTokenType: String, options: Bundle?): Bundle? {
        if (authTokenType != APP_AUTH_TOKEN_TYPE) {
            val bundle = Bundle()
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType")
            return bundle
        }

        val am = AccountManager.get(mContext)
        // This only reads the AccountManager cache; nothing here fetches a new token.
        val authToken = am.peekAuthToken(account, authTokenType)
        if (!TextUtils.isEmpty(authToken)) {
            val bundle = Bundle()
            // These are AccountManager.KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE
            // and KEY_AUTHTOKEN.
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken)
            return bundle
        }
        val bundle = Bundle()
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "auth tokent not found")
        return bundle
    }

    override fun getAuthTokenLabel(authTokenType: String?): String? {
        return null
    }

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? {
        return null
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? {
        return Bundle()
    }

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? {
        return null
    }
}
