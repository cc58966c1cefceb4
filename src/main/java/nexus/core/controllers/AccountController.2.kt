package nexus.core.controllers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.account.GetProfile
import nexus.core.models.AccountObject
import nexus.core.models.SettingsObject

class AccountController : AnyController() {

    // Current account's Settings lookup
    fun getCurrentSettings(): Observable<SettingsObject> {
        // Emits at most one settings value or an error. The DAO read runs on the io scheduler and
        // results arrive on the main thread.
        return Observable.create<SettingsObject> { emitter ->
            val account = NCPCore.instance.currentAccount
            if (account == null) {
                emitter.onError(AccountErrors.currentAccountNotFound.error)
            } else {
                NCPCore.instance.database.run {
                    val settings = settingsDao().getSettings(account.id)
                    if (settings != null) {
                        emitter.onNext(settings)
                    } else {
                        emitter.onError(AccountErrors.currentAccountSettingsNotFound.error)
                    }
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    // Account profiles caching
    private val cachedAccounts = HashMap<String, CacheAccount>()

    // Account lookup with database and network fall back
    suspend fun getAccountByIdSync(accountId: String): AccountObject? {
        var accountObject: AccountObject? = null
        // A cache hit refreshes the timestamp and skips the database and network lookups.
        cachedAccounts[accountId]?.let { cached ->
            cached.timeStamp = System.currentTimeMillis()
            accountObject = cached.accountObject
        }
        if (accountObject == null) {
            NCPCore.instance.database.run {
                accountObject = accountDao().getAccount(accountId)
                // Only a found row is cached, so a missing account is looked up in the database
                // and over the network again on every call.
                accountObject?.let { cachedAccounts[accountId] = CacheAccount(it) }
            }
            if (accountObject == null) {
                NCPCore.instance.network.request(
                    GetProfile(GetProfile.Params(accountId)),
                    type = NetworkController.RequestType.SOCKET,
                    timeOut = 30
                ).let {
                    it.result?.profiles?.let { profiles ->
                        NCPCore.instance.database.run {
                            val accounts = profiles.map { profile -> AccountObject(profile) }
                            accountDao().insertAll(accounts)
                            // Every returned profile is stored, but only the first becomes the
                            // result, and it is cached under its own id rather than under
                            // accountId.
                            accountObject = accounts.firstOrNull()
                            accountObject?.let { account -> cachedAccounts[account.id] = CacheAccount(account) }
                        }
                    }
                }
            }
        }
        // Runs for cache, database and network hits alike, but never when nothing was found.
        accountObject?.let {
            updateAccountGetInfo(accountId)
        }
        return accountObject
    }

    class CacheAccount(
        var accountObject: AccountObject,
        var timeStamp: Long = System.currentTimeMillis()
    )

    enum class AccountErrors(var code: Int) {
        currentAccountNotFound(0),
        currentAccountSettingsNotFound(1),
        accountNotFound(2),
        settingsNotFound(2);

        /**
         * Each constant builds its Throwable once at enum initialisation, so every emission reuses
         * the same instance and stack trace.
         */
        val error : Throwable
        init {
            error = Throwable(name)
        }
    }

    // Search Account Related Methods
    //--------------------------------------------------
    suspend fun searchLocalAccounts(
        text: String,
        limit: Int = 15	,
        withContact: Boolean = true
    ): MutableList<AccountObject> {
        return core.database.runInTransaction {
            accountDao().searchAccounts(text, limit, withContact)
        }
    }
}
