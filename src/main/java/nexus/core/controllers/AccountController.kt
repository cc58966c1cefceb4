package nexus.core.controllers

import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.account.AccountDeleteNotify
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.methods.account.GetProfile
import nexus.core.methods.account.SetPasswordNotify
import nexus.core.methods.account.SetPresenceNotify
import nexus.core.methods.account.SetPrivacyNotify
import nexus.core.methods.account.SetProfileNotify
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject
import nexus.core.models.SettingsObject

class AccountController(core: NCPCore) : AnyController(core) {

    class CacheAccount(
        var accountObject: AccountObject,
        var timeStamp: Long = System.currentTimeMillis()
    )

    /**
     * The relay replays the latest account to each new subscriber.
     */
    private val accountChangeEvent = BehaviorRelay.create<AccountObject>()
    fun getAccountChangeEvent() = accountChangeEvent

    internal val cachedAccounts = HashMap<String, CacheAccount>()

    init {
        core.storage["AccountController"] = this

        core.network.apply {
            subscriptions[SetProfileNotify().method] = ProfileSubscriber(this, this@AccountController)
            subscriptions[SetPasswordNotify().method] = PasswordSubscriber(this, this@AccountController)
            subscriptions[SyncSettingsNotify().method] = SyncSettingsSubscriber(this, this@AccountController)
            subscriptions[SetPresenceNotify().method] = PresenceSubscriber(this, this@AccountController)
            subscriptions[AutoDeleteNotify().method] = AutoDeleteSubscriber(this, this@AccountController)
            subscriptions[AccountDeleteNotify().method] = AccountDeleteSubscriber(this, this@AccountController)
            subscriptions[SetPrivacyNotify().method] = PrivacySubscriber(this, this@AccountController)
        }

        core.network.subscribe("Account", PublicProfile::class.java) {
            accountUpdates(it)
        }

        object : TimerTask() {
            override fun run() {
                // filterValues builds a separate map, so entries can be removed from
                // cachedAccounts without changing the map being iterated. An entry expires once it
                // is more than 600000 ms (10 minutes) old.
                val cacheAccountsCopy = cachedAccounts.filterValues { (System.currentTimeMillis() - it.timeStamp) > 600000 } // 10minutes or 600000
                cacheAccountsCopy.forEach { (account) ->
                    cachedAccounts.remove(account)
                }
            }
        }.let {
            // This schedule overload runs the task once, 60000 ms (1 minute) after construction,
            // not repeatedly.
            Timer("cacheTimer").schedule(it, 60000.toLong())
        }
    }

    override fun switchAccount(account: Account) {

    }

    override fun socketChange(state: NetworkController.ConnectionState) {

    }

    override fun reSync() {
        clearTTLs()
        requestGetSettings()
        requestGetProfile(null)
    }

    private fun clearTTLs() {
        CoroutineScope(Dispatchers.IO).launch(block = AccountClearTTLs())
    }


    suspend fun loadAvatar(accountObj: AccountObject, thumb: Boolean): Flow<File> = flow(AccountAvatarFlow(accountObj, thumb))


    fun getCurrentAccount(): Observable<AccountObject> {
        // subscribeOn moves the database read and network request off the subscribing thread.
        return Observable.create<AccountObject> { obs ->
            val currentAcc = NCPCore.getInstance().currentAccount
            currentAcc?.run {
                val currentProfile = Ref.ObjectRef<AccountObject>()
                NCPCore.getInstance().database.run(CurrentProfileLoader(currentProfile, this))
                // A stored profile is always emitted. A refetch is only started when both its
                // phones and emails lists are empty.
                if (currentProfile.element != null) {
                    // stored profile has no phones and no emails: fetch it again
                    if (currentProfile.element?.phones?.isEmpty() == true && currentProfile.element?.emails?.isEmpty() == true)
                        requestGetProfile(null)
                    obs.onNext(currentProfile.element!!)
                    obs.onComplete()
                } else {
                    // With no stored profile, the network result decides the outcome: a missing
                    // profile and a server error map to different errors.
                    NCPCore.getInstance().network.request(GetProfile(GetProfile.Params(null)), NetworkController.RequestType.SOCKET, 30) { result ->
                        result.run {
                            this.result?.run {
                                this.profile?.run {
                                    NCPCore.getInstance().database.run(CurrentProfileStore(this@AccountController, this, obs))
                                } ?: run {
                                    obs.onError(AccountErrors.currentAccountSettingsNotFound.error)
                                }
                            }
                            this.error?.run {
                                obs.onError(AccountErrors.currentAccountNotFound.error)
                            }
                        }
                    }
                }
            } ?: run {
                // With no current account, subscribers get an error and never a value.
                obs.onError(AccountErrors.currentAccountNotFound.error)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Returns null when nothing is stored or no account is set. requestGetSettings is fired but
     * not awaited, and any exception also resumes with null.
     */
    suspend fun getAccountSettings(): SettingsObject? = suspendCancellableCoroutine { obs ->
        try {
            val settings = Ref.ObjectRef<SettingsObject>()

            NCPCore.getInstance().currentAccount?.apply {
                NCPCore.getInstance().database.run(AccountSettingsLoader(settings, this))

                if (settings.element == null)
                    requestGetSettings()
            }

            obs.resume(settings.element)
        } catch (ex: Exception) {
            ex.printStackTrace()
            obs.resume(null)
        }
    }

    fun getAccountSettings(completion: ((SettingsObject?) -> Unit)) {
        // Without a current account, completion runs at once with null.
        core.currentAccount?.apply {
            NCPCore.getInstance().database.run(AccountSettingsCallback(this, completion))
        } ?: run {
            completion.invoke(null)
        }
    }

    enum class AccountErrors(var code: Int) {
        currentAccountNotFound(0),
        currentAccountSettingsNotFound(1),
        accountNotFound(2),
        /**
         * Shares code 2 with accountNotFound.
         */
        settingsNotFound(2);

        /**
         * One Throwable per constant is created when the enum loads and is shared by every error
         * emission.
         */
        val error = Throwable(name)
    }
}
