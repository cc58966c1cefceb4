package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable
import nexus.contact.models.AccountContactEntity
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.account.GetProfile
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class AccountController : AnyController() {
	private val accountChangeEvent = BehaviorRelay.create<AccountObject>()

	class CacheAccount(var accountObject: AccountObject, var timeStamp: Long = System.currentTimeMillis())

	private val cachedAccounts = HashMap<String, CacheAccount>()

	// Resolves accounts from the in-memory cache first, then the database, and finally the network
	fun getAccounts(accountIds: Array<String>): Observable<ArrayList<AccountObject>> {
		return Observable.create { obs ->
			if (accountIds.isEmpty()) {
				obs.onNext(arrayListOf())
				obs.onComplete()
			} else {
				val cashedAccounts = arrayListOf<AccountObject>()
				cashedAccounts.addAll(accountIds.mapNotNull { cachedAccounts.get(it)?.accountObject })
				if (cashedAccounts.size == accountIds.size) {
					obs.onNext(cashedAccounts)
					obs.onComplete()
				} else {
					NCPCore.instance.database.run {
						// Memory hits are discarded here; the database result replaces them.
						cashedAccounts.clear()
						cashedAccounts.addAll(AccountObject.getAccounts(this, accountIds))
					}
					if (cashedAccounts.size == accountIds.size) {
						obs.onNext(cashedAccounts)
						obs.onComplete()
					} else {
						try {
							// Only ids the database did not return go to the network, so the
							// emitted list is database rows plus fetched profiles.
							val networkAccountIds = accountIds.filter { accountId -> !cashedAccounts.any { it.accountId == accountId } }
							// Reached when the database covers every distinct id but the counts
							// differ, e.g. ids ["a","a"] against one stored row.
							if (networkAccountIds.isEmpty()) {
								obs.onNext(ArrayList(cashedAccounts))
								obs.onComplete()
								return@create
							}
							val accountsRequest = GetProfile(GetProfile.Params(networkAccountIds.toTypedArray()))
							NCPCore.instance.network.request(accountsRequest, NetworkController.RequestType.SOCKET, 30L) { response ->
								response.result?.let { result ->
									NCPCore.instance.database.run {
										cashedAccounts.addAll(saveProfiles(this, result.profiles))
										result.deleted.forEach { accountDeleted(this, it) }
										cashedAccounts.forEach {
											// Database hits are cached too, not just fetched
											// profiles.
											cachedAccounts[it.accountId] = CacheAccount(it)
										}
										obs.onNext(cashedAccounts)
										obs.onComplete()
									}
								}
								response.error?.let {
									Logger.log(it)
									// tryOnError returns false instead of raising when the emitter
									// is already terminated or disposed.
									obs.tryOnError(it)
								}
							}
						} catch (ex: Exception) {
							Logger.log("getAccounts", ex)
							obs.onError(ex)
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps the row but blanks its profile and marks it DELETED, then notifies and re-caches it;
	 * failures are only logged.
	 */
	internal fun accountDeleted(db: SQLiteDatabase, accountId: String) {
		try {
			AccountContactEntity.deleteByAccount(db, accountId)
			AccountObject.findAccount(db, accountId)?.apply {
				firstName = null
				lastName = null
				userName = null
				remoteFileId = null
				localFileName = null
				localThumbName = null
				emoji = null
				customStatus = null
				state = PublicProfile.OnlineState.OFF.name
				status = "DELETED"
				lastSeen = 0L
				ttl = 0L
				phones = emptyArray()
				emails = emptyArray()
				update(db)
				accountChangeEvent.accept(this)
				cachedAccounts[accountId] = CacheAccount(this)
			}
		} catch (ex: Exception) {
			Logger.log("ContactsController:contactAccountDeleted", ex.toString())
		}
	}

	private fun accountUpdates(profiles: Array<PublicProfile>) {
		NCPCore.instance.database.run {
			saveProfiles(this, profiles)
		}
	}
}
