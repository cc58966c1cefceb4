package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.account.AccountDeleteNotify
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.methods.account.InviteContact
import nexus.core.methods.account.SetPasswordNotify
import nexus.core.methods.account.SetPresenceNotify
import nexus.core.methods.account.SetPrivacyNotify
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

/**
 * Keeps account profiles in the database in step with server profiles and notifications, and emits
 * each changed account on accountChangeEvent.
 */
class AccountController: AnyController() {
    internal val cachedAccounts: HashMap<String, CacheAccount> = HashMap()

    private val accountChangeEvent: BehaviorRelay<AccountObject> = BehaviorRelay.create()

    /**
     * timeStamp is set only when the entry is created. Replacing accountObject later does not
     * refresh it.
     */
    class CacheAccount(
        var accountObject: AccountObject,
        var timeStamp: Long = System.currentTimeMillis()
    )

    /**
     * Null profile fields leave the stored value as it is. Accounts not yet in the database are
     * inserted, and the rest are updated.
     */
    internal fun saveProfiles(db: SQLiteDatabase, profiles: Array<PublicProfile>): List<AccountObject> {
        val result = mutableListOf<AccountObject>()
        for (profile in profiles) {
            var createAccount = false
            var account = AccountObject.findAccount(db, profile.accountID)
            if(account == null) {
                account = AccountObject(profile.accountID)
                createAccount = true
            }

            // an empty string clears the stored value
            profile.firstName?.also { value ->
                if(value.isEmpty()) account.firstName = null
                else account.firstName = value
            }

            profile.lastName?.also { value ->
                if(value.isEmpty()) account.lastName = null
                else account.lastName = value
            }

            profile.username?.also { value ->
                if(value.isEmpty()) account.userName = null
                else account.userName = value
            }

            profile.avatar?.also { value ->
                if(value.isEmpty()) {
                    account.remoteFileId = null
                    account.localFileName = null
                    account.localThumbName = null
                } else {
                    // A new remote avatar id drops the local file and thumbnail names so the files
                    // of the old avatar are not shown for it. The same id keeps them.
                    if(account.remoteFileId != value) {
                        account.remoteFileId = value
                        account.localFileName = null
                        account.localThumbName = null
                    }
                }
            }

            profile.ttl?.also { value ->
                account.ttl = value.toLong()
            }

            profile.presence?.also { presence ->
                presence.emoji?.also { value ->
                    if(value.isEmpty()) account.emoji = null
                    else account.emoji = value
                }

                presence.status?.also { value ->
                    if(value.isEmpty()) account.customStatus = null
                    else account.customStatus = value
                }

                presence.activity?.also { value ->
                    if(value.isEmpty()) account.activity = null
                    else account.activity = value
                }

                presence.state?.also { value ->
                    account.state = value
                }

                presence.lastChange?.also { value ->
                    account.lastSeen = value.toLong()
                }
            }

            profile.phones?.also { array ->
                if (!array.isNullOrEmpty()) {
                    account.phones = array
                }
            }

            profile.emails?.also { array ->
                account.emails = array
            }

            profile.languages?.also { value ->
                account.languages = value
            }

            profile.nickname?.also { value ->
                account.nickname = value
            }

            profile.personalNote?.also { value ->
                account.personalNote = value
            }

            profile.timezone?.also { value ->
                account.timezone = value
            }

            profile.category?.also { value ->
                account.category = value.toInt()
            }

            profile.accountType?.also { value ->
                account.accountType = value.toInt()
            }

            profile.visibility?.also { value ->
                account.visibility = value.toInt()
            }

            profile.status?.also { value ->
                account.status = value
                // This runs after phones, emails and category were copied, so a deleted status
                // wipes them even if the same profile carried new values.
                if (account.isDeleted) {
                    account.phones = emptyArray()
                    account.emails = emptyArray()
                    account.category = null
                }
            }

            if (createAccount) {
                account.insert(db)
            } else {
                account.update(db)
            }

            // The current account emits the object just written. Other accounts are read back with
            // findBy, and nothing is emitted if that returns null.
            if (profile.accountID == NCPCore.instance.currentAccount?.accountId) {
                accountChangeEvent.accept(account)
                // Only accounts already in cachedAccounts are refreshed. No cache entry is ever
                // added here.
                cachedAccounts[profile.accountID]?.accountObject = account
            } else {
                AccountObject.findBy(db, profile.accountID)?.also { accountObject ->
                    accountChangeEvent.accept(accountObject)
                    cachedAccounts[profile.accountID]?.accountObject = accountObject
                }
            }
            // The list holds the object written above, even when a re-read object was emitted.
            result += account
        }

        return result
    }

    internal fun notifyAccountDelete(params: AccountDeleteNotify.Params) {
        NCPCore.instance.currentAccount?.also { account ->
            if (params.cancelledAt == null) {
                // log out of the deleted account
                NCPCore.instance.logout(account, false)

                // notification to all sdk users
                NCPCore.instance.accountDeletedEvent.accept(account.accountId)
            }
        }
    }

    internal fun notifySetProfile(params: PublicProfile) {
        accountUpdates(arrayOf(params))
    }

    internal fun notifySetPassword(params: SetPasswordNotify.Params) {
        // Ignored when no account is logged in, as are the other current-account notifications.
        NCPCore.instance.currentAccount?.also { account ->
            NCPCore.instance.database.run(DbTransaction.notifySetPasswordAction(account, params, this))
        }
    }

    internal fun notifySetPrivacy(params: SetPrivacyNotify.Params) {
        // privacy changes are not handled
    }

    internal fun notifyUserPresence(params: SetPresenceNotify.Params) {
        accountUpdates(arrayOf(
            PublicProfile().apply {
                accountID = params.accountID
                presence = params.presence
                ttl = params.ttl
            }
        ))
    }

    internal fun notifyUserAutoDelete(params: AutoDeleteNotify.Params) {
        NCPCore.instance.currentAccount?.also { account ->
            NCPCore.instance.database.run(DbTransaction.notifyUserAutoDeleteAction(account, params))
        }
    }

    internal fun notifyUserSettings(params: SyncSettingsNotify.Params) {
        NCPCore.instance.currentAccount?.also { account ->
            NCPCore.instance.database.run(DbTransaction.notifyUserSettingsAction(account, params))
            // Each non-null URL or setting overrides the config. changeConfig is applied once,
            // after all fields are set.
            params.network?.also { network ->
                val config = account.config
                network.baseURL?.also { config.baseUrl = it }
                network.apiURL?.also { config.httpUrl = it }
                network.socketURL?.also { config.socketUrl = it }
                network.contentServerURL?.also { config.uploadUrl = it }
                network.httpRequestURL?.also { config.httpRequestUrl = it }
                network.loggingURL?.also { config.loggingUrl = it }
                network.appWebsiteURL?.also { config.appWebsiteUrl = it }
                network.privacyPolicyURL?.also { config.privacyPolicyUrl = it }
                network.bugReportEmail?.also { config.bugReportEmail = it }
                network.supportAccountID?.also { config.supportAccountId = it }

                // Bounds change only when at least two values arrive. For example, [5, 2, 8] gives
                // a minimum of 2 and a maximum of 8, and a single value is ignored.
                if (network.generalReconnect.size > 1) {
                    config.generalReconnectMin = network.generalReconnect.minOrNull()?.toInt() ?: 1
                    config.generalReconnectMax = network.generalReconnect.maxOrNull()?.toInt() ?: 3
                }
                if (network.inCallReconnect.size > 1) {
                    config.inCallReconnectMin = network.inCallReconnect.minOrNull()?.toInt() ?: 1
                    config.inCallReconnectMax = network.inCallReconnect.maxOrNull()?.toInt() ?: 3
                }

                NCPCore.instance.changeConfig(config)
            }
        }
    }

    fun requestGetProfile(accountIds: Array<String>) {
        // Runs on the IO dispatcher in a new scope. The caller gets no result and cannot cancel
        // it.
        CoroutineScope(Dispatchers.IO).launch {
            requestGetProfileTask(accountIds, this@AccountController)
        }
    }

    fun requestInviteContact(
        phone: String?,
        email: String?,
        language: String
    ): Observable<InviteContact.Response> =
        Observable.create<InviteContact.Response> { e ->
            val method = InviteContact(InviteContact.Params(phone, email, language))
            // A response with neither result nor error completes empty. After an error, the later
            // onComplete has no effect, and tryOnError does not throw once the subscriber is
            // disposed.
            NCPCore.instance.network.request(method, NetworkController.RequestType.SOCKET) { response ->
                response.result?.also { e.onNext(it) }
                response.error?.also { e.tryOnError(it) }
                e.onComplete()
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

}
