package nexus.chat

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.kit.AnyController

class ChannelController : AnyController() {

    /**
     * The list starts empty and holds only what loadAllCalls adds inside one transaction. It is
     * returned only after that transaction block finishes.
     */
    suspend fun findAllCalls(
        limit: Int, offset: Int
    ) = arrayListOf<ChannelObject>().apply {
        this@ChannelController
            .core
            .database
            .runInTransaction {
                loadAllCalls(
                    calls = this@apply,
                    limit = limit,
                    offset = offset
                )
            }
    }

    suspend fun findMissedCalls(
        limit: Int, offset: Int
    ) = arrayListOf<ChannelObject>().apply {
        this@ChannelController
            .core
            .database
            .runInTransaction { loadMissedCalls(this@apply, limit, offset) }
    }

    suspend fun getLastCall(
        channelId: String, isMissed: Boolean
    ): MessageObject? {
        // Set inside the transaction block and read after it returns. Stays null when loadLastCall
        // finds no call.
        var call: MessageObject? = null
        this@ChannelController
            .core
            .database
            .runInTransaction {
                call = loadLastCall(channelId, isMissed)
            }

        return call
    }

    suspend fun getCallHistory(
        channelId: String,
        limit: Int? = null
    ) = arrayListOf<MessageObject>().apply {
        // limit is passed on unchanged, so null reaches loadCallHistory as null.
        this@ChannelController.core.database.runInTransaction { loadCallHistory(this@apply, channelId, limit) }
    }


    /**
     * Emitting is left to loadChannelById through the emitter. The query runs on the io scheduler
     * and results arrive on the Android main thread.
     */
    fun getById(id: String, loadMembers: Boolean = true): Observable<ChannelObject> {
        return Observable.create<ChannelObject> {
            this.core.database.run {
                loadChannelById(
                    loadMembers = loadMembers,
                    id = id,
                    emitter = it
                )
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun findDmByAccountId(accountId: String): Observable<ChannelObject> {
        return Observable.create<ChannelObject> {
            this.core.database.run {
                loadDmByAccountIdChannel(
                    accountId = accountId,
                    emitter = it
                )
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    suspend fun findDmByAccountIdAsync(accountId: String): ChannelObject? {
        this.core.database.runInTransaction {
            loadDmByAccountId(
                accountId = accountId
            )
        }
        return null
    }

    fun getByChannelId(channelId: String): Observable<ChannelObject> {
        return Observable.create<ChannelObject> {
            this.core.database.run {
                loadByChannelId(channelId, it)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Each emission is a whole list, capped by limit, which defaults to 15.
     */
    fun searchChannels(text: String, limit: Int = 15): Observable<ArrayList<ChannelObject>> {
        return Observable.create<ArrayList<ChannelObject>> {
            this.core.database.run {
                searchChannelsInDatabase(
                    text,
                    limit,
                    it
                )
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    suspend fun getLocalChannelRecipients(
        localChannelId: String,
        limit: Int = 100
    ) = arrayListOf<ChannelMemberObject>()
        .apply {
            this@ChannelController
                .core
                .database
                .runInTransaction {
                    loadLocalChannelRecipients(this@apply, localChannelId, limit)
                }
        }


    /**
     * Null unless loadLocalChannelRecipient returns a member inside the transaction.
     */
    suspend fun getLocalChannelRecipient(localChannelId: String, accountId: String): ChannelMemberObject? {
        var result: ChannelMemberObject? = null
        this@ChannelController
            .core
            .database
            .runInTransaction {
                // loadLocalChannelRecipient takes accountId before localChannelId, the reverse of
                // this method's parameter order.
                result = loadLocalChannelRecipient(accountId, localChannelId)
            }
        return result
    }

}
