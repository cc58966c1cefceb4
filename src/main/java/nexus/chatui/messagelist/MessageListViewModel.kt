/*
 * Holds the state of one chat channel's message list and feeds pages and live changes into a list
 * owned by a Delegate. One of the three setup methods must run first. It fills channelId,
 * localChannelId, the paging bounds and the read and delivery markers. initialLoad, nextMessages
 * and prevMessage then use those bounds to read pages from local storage, and they ask the server
 * only when the local page is empty. The Rx subscriptions made in init filter chatKit streams by
 * the ids that setup fills in, patch the delegate's list and update LiveData on the main thread.
 * The members map is filled both by setup and by background coroutines.
 */
package nexus.chatui.messagelist

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.utils.Resource
import nexus.chat.chatKit
import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MessageListViewModel: ViewModel() {
    val TAG = "MessageListViewModel"

    /**
     * Keyed by accountId, with initial capacity 100, load factor 1 and concurrency level 2; setup
     * writes to it on the caller's thread while loadMembers and loadMember write from
     * viewModelScope coroutines, hence the concurrent map.
     */
    internal val members = ConcurrentHashMap<String, ChannelMemberObject>(100, 1F, 2)
    /**
     * Each value set here re-runs the pinnedMessage lookup through switchMap, even when the id did
     * not change.
     */
    private var pinnedMessageId = MutableLiveData<Long>()
    /**
     * Bounds handed to getMessageBefore and getMessageAfter; set by setup and overwritten on every
     * channel update.
     */
    private var beforeMessageId: Long? = null
    private var afterMessageId: Long? = null
    /**
     * Last known delivered and read markers; updatedChannel compares new markers against these to
     * decide whether own messages need a status upgrade.
     */
    private var lastDeliveredId: Long? = null
    private var lastReadId: Long? = null
    /**
     * Anchor for initialLoad; while null, initialLoad returns an empty list.
     */
    private var initialMessageId: Long? = null
    /**
     * Owner of the displayed list; every list-changing method returns early while this is null, so
     * changes that arrive before it is set are dropped.
     */
    var delegate: Delegate? = null
        set(value) {
            field = value
        }
    val channel = MutableLiveData<ChannelObject>()
    var unreadCount = MutableLiveData<Int>()
    /**
     * Pairs the acting member's account with the action parameters, written from viewModelScope so
     * the value is set on the main thread.
     */
    val channelAction = MutableLiveData<Pair<AccountObject, ChannelActionNotify.Params?>>()
    /**
     * Set only for direct-message channels, when the account that changed is the channel owner.
     */
    val channelOwner = MutableLiveData<AccountObject>()
    val bag = CompositeDisposable()

    /**
     * Read by updatedMessage for Create events: when hasMoreNext is false, a new message is put at
     * the head without sorting.
     */
    var hasMoreNext = true
    var hasMorePrev = true

    /**
     * Empty until a setup method runs; the stream filters in init compare against these values.
     */
    var channelId = ""
    var accountId = ""
    var localChannelId = ""

    /**
     * The current account's member entry in the channel, read again on each channel change.
     */
    val myChannelInfo: LiveData<ChannelMemberObject?> = channel.switchMap(ChannelMemberLiveDataMapper)

    /**
     * Returns a snapshot list of the map values, in map order rather than channel order.
     */
    fun getMembers(): List<ChannelMemberObject> {
        return members.map { it.value }
    }

    /**
     * On a miss, starts an async local load and returns a placeholder with a random id and a bare
     * AccountObject. The placeholder is not stored, so a later call returns the real entry once
     * loadMember has put it in the map.
     */
    fun getMember(accountId: String): ChannelMemberObject? {
        return members[accountId] ?: run {
            loadMember(accountId)
            val mem = ChannelMemberObject(UUID.randomUUID().toString())
            mem.accountId = accountId
            mem.account = AccountObject(accountId)
            mem
        }
    }

    init {
        // Matches on either the server or the local channel id; observing on the main thread is
        // needed because updatedChannel sets LiveData values directly.
        NCPCore.instance.chatKit.channelUpdates
            .filter {
                it.value.channelId == channelId
                    || it.value.id == localChannelId
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                updatedChannel(it)
            }, {
            }).addTo(bag)

        // On the main thread, like the pages of the list, so a message stored while a page loads
        // is taken into the list in turn with that page, not replaced by it.
        NCPCore.instance.chatKit.messageUpdates
            .filter {
                it.value.channelId == channelId
                    ||it.value.localChannelId == localChannelId
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                updatedMessage(it)
            }, {
            }).addTo(bag)

        // This subscription has no observeOn, so the LiveData write is moved into viewModelScope,
        // which runs on the main dispatcher; getMember may return a placeholder account here.
        NCPCore.instance.chatKit.channelActionEvent
            .filter {
                it.id == channelId
            }
            .subscribe( {
                viewModelScope.launch {
                    val account = getMember(it.accountID)?.account ?: AccountObject(it.accountID)
                    channelAction.value = Pair(account, it)
                }
            }, {
            }).addTo(bag)

        // Reads channel.value at event time, so events arriving before setup, or in a group
        // channel, are filtered out.
        NCPCore.instance.account.accountChangeEvent
            .filter {
                if (channel.value?.isDirectMessage == true) {
                    channel.value?.ownerId == it.accountId
                } else false
            }
            .subscribe( {
                viewModelScope.launch {
                    channelOwner.value = it
                }
            }, {
            }).addTo(bag)

        // Runs on the main thread because chatCleared reads and replaces the delegate's list.
        NCPCore.instance.chatKit.messagesCleared
            .filter {
                it.channelId == channelId
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                chatCleared(it)
            }, {
            }).addTo(bag)
    }

    /**
     * Tries local storage first, then a server request. Any failure returns null with only
     * channelId set. LiveData values are set directly, so this must run on the main thread.
     * Example: recipientsCount 50 with 10 embedded members triggers loadMembers, which reads up to
     * 200 more.
     */
    suspend fun setupWithChannelId(channelId: String): ChannelObject? {
        this.channelId = channelId
        val channel = try {
            val channelController = NCPCore.instance.chatKit.channel
            channelController.getByChannelIdSync(channelId) ?: channelController.requestByChannelIdSync(channelId)
        }catch (ex: Throwable) {
            ex.printStackTrace()
            null
        }
        return try {
            channel?.let {
                localChannelId = channel.id
                beforeMessageId = channel.beforeGetMessageId
                afterMessageId = channel.afterGetMessageId
                initialMessageId = channel.initialMessageId
                lastDeliveredId = channel.lastDeliveredMessageId
                lastReadId = channel.lastReadMessageId
                pinnedMessageId.value = channel.pinnedMessageId
                channel.members.forEach {mem->
                    members[mem.accountId] = mem
                }
                if (channel.recipientsCount > channel.members.size) loadMembers()
                this.channel.value = channel
            }
            channel
        }catch(ex: Throwable) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Obtains the direct-message channel for the account through createDMAsync. channelId becomes
     * an empty string when the channel has no server id, which leaves the channelId filters in
     * init matching on that empty value.
     */
    suspend fun setupWithAccountId(accountId: String): ChannelObject? {
        this.accountId = accountId
        val channel = try {
            NCPCore.instance.chatKit.channel.createDMAsync(accountId)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            null
        }
        return try {
            channel?.let {
                this.channelId = channel.channelId ?: ""
                localChannelId = channel.id
                beforeMessageId = channel.beforeGetMessageId
                afterMessageId = channel.afterGetMessageId
                initialMessageId = channel.initialMessageId
                lastDeliveredId = channel.lastDeliveredMessageId
                lastReadId = channel.lastReadMessageId
                pinnedMessageId.value = channel.pinnedMessageId
                channel.members.forEach {mem->
                    members[mem.accountId] = mem
                }
                if (channel.recipientsCount > channel.members.size) loadMembers()
                this.channel.value = channel
            }
            channel
        }catch(ex: Throwable) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Reads up to 200 recipients from local storage by localChannelId; entries with the same
     * accountId overwrite those already in the map.
     */
    private fun loadMembers() {
        viewModelScope.launch {
            val channelController = NCPCore.instance.chatKit.channel
            val recipients = channelController.getLocalChannelRecipients(
                localChannelId,
                200
            )
            recipients.forEach {
                members[it.accountId] = it
            }
        }
    }

    /**
     * Completes asynchronously, so the caller that triggered it has already returned a
     * placeholder; a null result leaves the map unchanged.
     */
    private fun loadMember(accountId: String) {
        viewModelScope.launch {
            val channelController = NCPCore.instance.chatKit.channel
            val recipient = channelController.getLocalChannelRecipient(
                localChannelId = localChannelId,
                accountId = accountId
            )
            recipient?.let {
                members[recipient.accountId] = recipient
            }
        }
    }

    /**
     * Unlike the other two setups, this does not call loadMembers when the channel has more
     * recipients than embedded members, and it keeps the previous channelId when the channel has
     * no server id.
     */
    suspend fun setupWithLocalChannelId(localChannelId: String): ChannelObject? {
        this.localChannelId = localChannelId
        val channel = try {
            NCPCore.instance.chatKit.channel.getByIdSync(localChannelId)
        }catch (ex: Throwable) {
            ex.printStackTrace()
            null
        }
        return try {
            channel?.let {
                channel.channelId?.let {
                    channelId = it
                }
                beforeMessageId = channel.beforeGetMessageId
                afterMessageId = channel.afterGetMessageId
                initialMessageId = channel.initialMessageId
                lastDeliveredId = channel.lastDeliveredMessageId
                lastReadId = channel.lastReadMessageId
                pinnedMessageId.value = channel.pinnedMessageId
                channel.members.forEach {mem->
                    members[mem.accountId] = mem
                }
                this.channel.value = channel
            }
            channel
        }catch(ex: Throwable) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * switchMap starts a new liveData block for each pin id and drops the previous one, so a slow
     * lookup for an old pin cannot overwrite a newer one.
     */
    val pinnedMessage: LiveData<MessageObject?> = pinnedMessageId.switchMap {input: Long? ->
        liveData {
            // A null pin emits nothing. The lookup uses the current channelId and local storage
            // only; a pin not found there emits null, so the previous pin is not left showing.
            val id = input ?: return@liveData
            try {
                val message = NCPCore.instance.chatKit.message.getLocalMessage(
                    this@MessageListViewModel.channelId,
                    id
                )
                emit(message)
            }catch (ex:Throwable) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Falls back step by step. First it takes messages before the anchor, then messages after it,
     * then the anchor alone from local storage, then the anchor from the server. Failures in the
     * fallback steps give an empty list, but a failure in the first getMessageBefore call
     * propagates to the caller.
     */
    suspend fun initialLoad(
        position: Int,
        loadSize: Int
    ): List<MessageObject> {
        Log.d(TAG, "load initial messageId $initialMessageId, before:$beforeMessageId, after:$afterMessageId")
        val initialId = initialMessageId ?: run {
            Log.d(TAG, "initial messageId null")
            return emptyList()
        }
        val messageController = NCPCore.instance.chatKit.message
        val initialMessages = messageController.getMessageBefore(
            channelId = channelId,
            fromMessageId = initialId,
            beforeMessageId = beforeMessageId,
            loadSize = loadSize,
            ascending = true,
            echedRemote = true
        )
        // The before result is returned in the controller's order, while the after result below is
        // re-sorted newest first.
        Log.d(TAG, "getMessageBefore count ${initialMessages.size}")
        return if (initialMessages.isNotEmpty()) {
            initialMessages
        }else try {
            val afterMessages = messageController.getMessageAfter(
                channelId = channelId,
                fromMessageId = initialId,
                afterMessageId = afterMessageId,
                loadSize = loadSize,
                ascending = true,
                echedRemote = true
            ).sortedByDescending { it.messageId }
            Log.d(TAG, "getMessageAfter count ${afterMessages.size}")
            if (
                afterMessages.isNotEmpty()
            ) {
                afterMessages
            }else {
                val message = messageController.getLocalMessage(channelId, initialId)
                message ?.let {
                    listOf(it)
                } ?: run {
                    val remoteMessage = messageController.requestMessageGet(channelId, initialId)
                    remoteMessage?.let {
                        listOf(remoteMessage)
                    } ?: emptyList()
                }
            }
        }catch (ex: Throwable) {
            emptyList()
        }
    }

    /**
     * Loads newer messages than item. afterMessageId is passed only when it differs from the
     * item's id. For example, with item 120 and afterMessageId 120 the bound becomes null. Local
     * results are sorted newest first, and remote results are returned as received.
     */
    suspend fun nextMessages(
        item: MessageObject,
        position: Int,
        loadSize: Int
    ): List<MessageObject> {
        Log.d(TAG, "nextMessages: messageId: ${item.messageId}, afterMessageId: $afterMessageId")
        val messageController = NCPCore.instance.chatKit.message
        val local = messageController.getMessageAfter(
            channelId = channelId,
            fromMessageId = item.messageId,
            afterMessageId = if (afterMessageId != null && afterMessageId != item.messageId) afterMessageId else null,
            loadSize = loadSize,
            ascending = false,
            echedRemote = true
        ).sortedByDescending {
            it.messageId
        }
        Log.d(TAG, "load nextMessages local count: ${local.size}")
        return if (local.isNotEmpty()) {
            local
        }else try {
            // Reached only when the local page is empty; a local lookup failure is not caught and
            // propagates.
            val remote = messageController.requestMessageAfter(
                channelId = channelId,
                fromMessageId = item.messageId,
                loadCount = loadSize,
                ascending = false,
                deletedNotSent = true
            )
            Log.d(TAG, "load nextMessages remote count: ${remote.size}")
            return remote
        }catch (ex: Throwable) {
            emptyList()
        }
    }

    /**
     * Loads older messages than item, always bounded by beforeMessageId. A server request is made
     * only when local storage has none, and a failed request yields an empty list.
     */
    suspend fun prevMessage(
        item: MessageObject,
        position: Int,
        loadSize: Int
    ): List<MessageObject> {
        val messageController = NCPCore.instance.chatKit.message
        val local = messageController.getMessageBefore(
            channelId = channelId,
            fromMessageId = item.messageId,
            beforeMessageId = beforeMessageId,
            loadSize = loadSize,
            ascending = false,
            echedRemote = true
        )
        Log.d(TAG, "load prevMessage local count: ${local.size}")
        return if (local.isNotEmpty()){
            local
        }else try {
            val remote = messageController.requestMessageBefore(
                channelId = channelId,
                fromMessageId = item.messageId,
                loadCount = loadSize,
                ascending = false,
                deletedNotSent = true
            )
            Log.d(TAG, "load prevMessage remote count: ${remote.size}")
            remote
        }catch (ex: Throwable) {
            emptyList<MessageObject>()
        }
    }

    /**
     * unreadCount is set only when it changes, so observers do not get repeated equal values.
     * pinnedMessageId is set on every update, which reruns the pin lookup. A status upgrade needs
     * a previously known marker that is smaller. Example: lastDeliveredId 40 with an update of 45
     * marks own NEW messages up to 45 as DELIVERED. If lastDeliveredId was null, the new value is
     * only recorded.
     */
    private fun updatedChannel(update: NotifyObject<ChannelObject>) {
        channel.value = update.value
        if (
            unreadCount.value == null
            || unreadCount.value != update.value.unReadCount
        ) {
            unreadCount.value = update.value.unReadCount
        }
        update.value.channelId ?. let {
            channelId = it
        }
        pinnedMessageId.value = update.value.pinnedMessageId
        afterMessageId = update.value.afterGetMessageId
        beforeMessageId = update.value.beforeGetMessageId
        update.value.members.forEach {mem->
            members[mem.accountId] = mem
        }
        update.value.lastDeliveredMessageId?.let {deliverId->
            if (
                lastDeliveredId != null
                && lastDeliveredId!! < deliverId
            ) {
                updateMessageStatuses(deliverId, PublicMessage.MessageStatus.DELIVERED)
            }
            lastDeliveredId = deliverId
        }
        update.value.lastReadMessageId?.let {readId ->
            if (
                lastReadId != null
                && lastReadId!! < readId
            ) {
                updateMessageStatuses(readId, PublicMessage.MessageStatus.SEEN)
            }
            lastReadId = readId
        }
    }

    /**
     * Matches by local id or by server messageId, so a message first stored without a server id is
     * still found once it gains one. The list is copied to a mutable list so the delegate always
     * receives a new list object.
     */
    private fun updatedMessage(update: NotifyObject<MessageObject>) {
        delegate ?: return
        val currentList = delegate!!.currentList.toMutableList()
        val index = currentList.indexOfFirst {
            it.id == update.value.id ||it.messageId == update.value.messageId
        }
        when (update.type) {
            NotifyType.Create -> {
                if (index > -1) {
                    currentList[index] = update.value
                    delegate?.currentList = currentList
                }else {
                    if (hasMoreNext) {
                        if (currentList.size == 0) {
                            currentList.add(0, update.value)
                            delegate?.currentList = currentList
                        }else {
                            val newId = update.value.messageId
                            val maxId = currentList.maxByOrNull { it.messageId}?.messageId ?: 0L
                            val minId = currentList.minByOrNull { it.messageId }?.messageId ?: 0L
                            if (newId >= maxId && newId <= minId &&
                                newId != maxId + 1 && newId != minId - 1
                            ) {
                                return
                            }
                            // Prepending and then sorting by messageId newest first places the new
                            // message by id rather than at the top.
                            currentList.add(0, update.value)
                            delegate?.currentList = currentList.sortedByDescending { it.messageId }
                        }
                    }else {
                        currentList.add(0, update.value)
                        delegate?.currentList = currentList
                    }
                }
            }
            // Updates and deletes for messages that are not in the current list are ignored.
            NotifyType.Update -> {
                if (index > -1) {
                    currentList[index] = update.value
                    delegate?.currentList = currentList
                }
            }
            NotifyType.Delete -> {
                if (index > -1) {
                    currentList.removeAt(index)
                    delegate?.currentList = currentList
                }
            }
            else -> {

            }
        }
    }

    /**
     * DELIVERED upgrades only NEW messages and SEEN upgrades only DELIVERED ones, so a NEW message
     * is not raised straight to SEEN by a read marker. Only messages owned by the current account
     * with messageId at or below the marker are changed. Each one is replaced by a copy carrying
     * the new status, and the delegate gets a new list only if at least one message changed.
     */
    private fun updateMessageStatuses(messageId: Long, status: PublicMessage.MessageStatus) {
        val currentAccount = NCPCore.instance.currentAccount ?: return
        delegate ?: return
        var changed = false
        val oldStatus = if (status == PublicMessage.MessageStatus.DELIVERED) PublicMessage.MessageStatus.NEW else PublicMessage.MessageStatus.DELIVERED
        val newMessages = delegate!!.currentList.toMutableList()
        val aff = newMessages.filter {
            it.messageId <= messageId
                    && it.ownerId == currentAccount.accountId
                    && it.status == oldStatus
        }
        for (m in aff) {
            val index = newMessages.indexOfFirst { it.id == m.id }
            if (index > -1) {
                val newMessage = m.copy()
                newMessage.status = status
                newMessages[index] = newMessage
                changed = true
            }
        }
        if (changed) {
            delegate?.currentList = newMessages
        }
    }

    /**
     * Emits Loading, then the channel wrapped in Resource.Nexus, or Error with the thrown
     * exception; runs on Dispatchers.Default.
     */
    fun createDm(accountId: String): LiveData<Resource<ChannelObject?>> {
        return liveData(context = Dispatchers.Default) {
            try {
                emit(Resource.Loading())
                val channelController = NCPCore.instance.chatKit.channel
                val channel = channelController.createDMAsync(accountId)
                emit(Resource.Nexus(channel))
            }catch (ex:Throwable) {
                emit(Resource.Error(exception = ex))
            }
        }
    }

    fun sendBillingSms(profilePlanId: String, profileServiceId: String, phoneNumber: String, text: String): LiveData<Resource<String>> {
        return liveData {
            sendBillingSmsEmission(profilePlanId, profileServiceId, phoneNumber, text)
        }
    }

    /**
     * Inside the liveData block the explicit this is the LiveDataScope, so this call targets a
     * clearChat taking that receiver, not this method.
     */
    fun clearChat(channelId: String): LiveData<Resource<Boolean>> {
        return liveData(context = Dispatchers.Default) {
            this.clearChat(channelId)
        }
    }

    /**
     * Keeps only messages with messageId above myFirstMessageId; for example, with
     * myFirstMessageId 500, message 500 and every older one are removed.
     */
    private fun chatCleared(channelObject: ChannelObject) {
        delegate ?: return
        val currentList = delegate?.currentList?.toMutableList() ?: mutableListOf()
        val newList = currentList.filter { it.messageId > channelObject.myFirstMessageId }
        delegate?.currentList = newList
    }

    /**
     * Clearing the bag disposes every subscription made in init, so no stream callbacks reach this
     * model after it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        bag.clear()
    }

    /**
     * As in clearChat, the explicit this is the LiveDataScope, so the call resolves to a
     * getActiveCall with that receiver.
     */
    fun getActiveCall(channelId: String): LiveData<Resource<PublicChannel.ActiveCall>> {
        return liveData(context = Dispatchers.Default) {
            this.getActiveCall(channelId)
        }
    }

    /**
     * Each change path in this model assigns a whole new list here and never mutates the list it
     * read.
     */
    interface Delegate {
        var currentList: List<MessageObject>
    }
}
