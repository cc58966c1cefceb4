/*
 * Keeps a chat channel list in step with live chat, account and message events, and loads pages of
 * channels from local storage or the server. Events from the chat kit and account streams are
 * queued on the main thread and handled one at a time, each handler reading the delegate's
 * currentList, editing a copy and assigning the result back. While channelSyncing is true,
 * incoming updates are dropped and page loads return empty lists. The load* methods send each
 * fetch request only once per key, so repeated row bindings do not repeat requests.
 */
package nexus.chatui.chatlist

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import nexus.appui.utils.Resource
import nexus.chat.channelsSynced
import nexus.chat.chatKit
import nexus.chat.methods.chat.ChannelActionNotify
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.models.AccountObject
import nexus.core.util.FieldKey
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

class ChatListViewModel : ViewModel() {
    private var delegate: Delegate? = null
    val bag: CompositeDisposable = CompositeDisposable()
    /**
     * Pending events in arrival order; the head is the one being handled and stays in the list
     * until its delayed removal, which is how addToQueue knows whether processing is already
     * running.
     */
    private val updateQueue: MutableList<Any> = mutableListOf()
    /**
     * Last message id requested per channel id, read by loadMessage.
     */
    private val _loadMessages = mutableMapOf<String, Long>()
    /**
     * Account ids whose profile was already requested; only presence of a key is checked.
     */
    private val _loadAccounts = mutableMapOf<String, String>()
    private val _loadChannels = mutableMapOf<String, String>()
    val channelAction = MutableLiveData<Pair<AccountObject, ChannelActionNotify.Params>>()
    val channelSyncing = MutableLiveData<Boolean>()

    fun getDelegate(): Delegate? {
        return delegate
    }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    init {
        // Removing channels empties the shown list outright instead of going through the queue.
        NCPCore.instance.chatKit.channelsRemoved
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ clear ->
                delegate?.currentList = listOf()
            }, { error ->

            }).addTo(bag)

        NCPCore.instance.chatKit.channelUpdates
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                if (channelSyncing.value != true) {
                    addToQueue(event)
                }
            }, { error ->

            }).addTo(bag)

        NCPCore.instance.account.accountChangeEvent
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                if (channelSyncing.value != true) {
                    addToQueue(event)
                }
            }, { error ->

            }).addTo(bag)

        NCPCore.instance.chatKit.messageUpdates
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                if (channelSyncing.value != true) {
                    addToQueue(event)
                }
            }, { error ->

            }).addTo(bag)

        // The sender is looked up in a coroutine; if none is found, an AccountObject built from
        // the event's account id alone is posted. postValue is used because this stream is not
        // moved to the main thread.
        NCPCore.instance.chatKit.channelActionEvent
            .subscribe({ event ->
                viewModelScope.launch {
                    val sender = NCPCore.instance.account.getAccountByIdSync(event.accountID)
                    channelAction.postValue(Pair(sender ?: AccountObject(event.accountID), event))
                }
            }, { error ->

            }).addTo(bag)

        // Mirrors the kit's sync state; the update handlers above and the page loaders below check
        // this value.
        NCPCore.instance.chatKit.channelSyncing
            .subscribe({ isSync ->
                viewModelScope.launch {
                    channelSyncing.postValue(isSync)
                }
            }, { error ->

            }).addTo(bag)
    }

    private fun addToQueue(update: Any) {
        updateQueue.add(update)
        // A count of one means the queue was idle, so this event starts processing; otherwise the
        // running chain reaches it later.
        if (updateQueue.count() == 1) {
            nextQueue()
        }
    }

    private fun nextQueue() {
        val update = updateQueue.firstOrNull()
        if (update == null) {
            return
        }

        // Events of any other type, or notifications of other value types, do nothing but still
        // occupy the queue for one delay.
        when (update) {
            is AccountObject -> {
                updatedAccount(update)
            }
            is NotifyObject<*> -> {
                when (update.value) {
                    is MessageObject -> {
                        updatedMessage(update as NotifyObject<MessageObject>)
                    }
                    is ChannelObject -> {
                        updatedChannel(update as NotifyObject<ChannelObject>)
                    }
                }
            }
        }

        // Drop the handled update and process the next one after a short delay, on the main
        // thread like the pages of the list, so no update and no page overwrites another
        Handler(Looper.getMainLooper()).postDelayed({
            updateQueue.remove(update)
            nextQueue()
        }, 50)
    }

    private fun updatedChannel(update: NotifyObject<ChannelObject>) {
        Log.d("ChatListViewModel", "notify: " + update.type.name + ", Group:" + update.value.title + ", unRead:" + update.value.unReadCount)

        // Without a delegate there is no list to change, so the event is skipped.
        val oldMessages = delegate?.currentList?.toMutableList() ?: return
        val index = oldMessages.indexOfFirst { ch ->
            ch.channelId == update.value.channelId || ch.id == update.value.id
        }

        when (update.type) {
            NotifyType.Create -> {
                // A Create for a channel already shown is ignored. Otherwise it is inserted at the
                // front, then the sort puts it in its ranked place.
                if (index == -1) {
                    oldMessages.add(0, update.value)
                    delegate?.currentList = oldMessages.channelSort()
                }
            }
            NotifyType.Update -> {
                if (index != -1) {
                    // An update may come without what the row had loaded: the DM's account, the last message.
                    val old = oldMessages[index]
                    if (update.value.owner?.displayName == null) update.value.owner = old.owner ?: update.value.owner
                    if (update.value.lastMessage == null && update.value.lastMessageId == old.lastMessageId) update.value.lastMessage = old.lastMessage
                    oldMessages[index] = update.value
                    delegate?.currentList = oldMessages.channelSort()
                } else if (update.value.isActive) {
                    oldMessages.add(update.value)
                    delegate?.currentList = oldMessages.channelSort()
                }
            }
            NotifyType.Delete -> {
                if (index != -1) {
                    oldMessages.removeAt(index)
                    // Removing one row keeps the remaining order, so no re-sort is needed.
                    delegate?.currentList = oldMessages
                }
            }
        }
    }

    private fun updatedAccount(accountObject: AccountObject) {
        // Every channel is replaced by a copy, but the list is assigned back only if at least one
        // channel matched the account.
        val oldChannels = delegate?.currentList?.toMutableList() ?: return
        var isChange = false
        oldChannels.forEachIndexed { i, value ->
            var newChannel = value.copy()
            // A direct message takes the account as its owner; other channels update the matching
            // member only when the account wrote the last message, so the last message's sender
            // shown in the row gets the new profile.
            if (value.isDirectMessage && value.ownerId == accountObject.accountId) {
                newChannel.owner = accountObject
                isChange = true
            } else if (value.lastMessage?.ownerId == accountObject.accountId) {
                newChannel.members.firstOrNull { it.accountId == accountObject.accountId }?.let {
                    it.account = accountObject
                    isChange = true
                }
            }
            oldChannels[i] = newChannel
        }

        if (isChange) {
            delegate?.currentList = oldChannels
        }
    }

    private fun updatedMessage(update: NotifyObject<MessageObject>) {
        val oldMessages = delegate?.currentList?.toMutableList() ?: return
        // A channel matches only if both its id and its current last message match the event, so
        // messages other than a channel's recorded last one leave the list unchanged.
        val index = oldMessages.indexOfFirst { ch ->
            (ch.channelId == update.value.channelId || ch.id == update.value.localChannelId) &&
                    (ch.lastMessageId == update.value.messageId ||
                            ch.lastMessage?.messageId == update.value.messageId || ch.lastMessage?.id == update.value.id
                            )
        }
        if (index < 0) {
            return
        }

        val newChannel = oldMessages[index].copy()
        if (newChannel.isDirectMessage && !update.value.showForDm) {
            // Direct message channels only show messages flagged for them
            return
        }
        // Create and Update both make the event's message the channel's last message.
        when (update.type) {
            NotifyType.Create -> {
                newChannel.lastMessage = update.value
                newChannel.lastMessageId = update.value.messageId
            }
            NotifyType.Update -> {
                newChannel.lastMessage = update.value
                newChannel.lastMessageId = update.value.messageId
            }
            NotifyType.Delete -> {
                // A delete keeps the last message in place and sets its state to 2 instead of
                // removing it.
                newChannel.lastMessage?.state = 2
            }
        }

        oldMessages[index] = newChannel
        delegate?.currentList = oldMessages.channelSort()
    }

    /**
     * Reads one page of local channels, loadSize rows starting at offset, and returns it in list
     * order.
     */
    suspend fun getLocalChannels(loadSize: Int, offset: Int): List<ChannelObject> {
        if (channelSyncing.value == true) {
            return listOf()
        }

        val channels = NCPCore.instance.chatKit.channel.getLocalChannelsList(loadSize, offset)
        return channels.channelSort()
    }

    /**
     * Orders pinned channels first, then newest updatedAt, then newest createdAt. For example, a
     * pinned channel with updatedAt 5 comes before an unpinned one with updatedAt 9, and two
     * unpinned channels with equal updatedAt fall back to createdAt.
     */
    private fun List<ChannelObject>.channelSort(): List<ChannelObject> {
        return this.sortedWith(
            compareByDescending<ChannelObject> { it.isPinned }
                .thenByDescending { it.updatedAt }
                .thenByDescending { it.createdAt }
        )
    }

    suspend fun getServerChannels(): List<ChannelObject> {
        if (channelSyncing.value == true) {
            return listOf()
        }

        try {
            // Returns nothing until the account has recorded that channels are synced. With no
            // current account the comparison is null == false, which is false, so the request
            // still goes ahead.
            if (NCPCore.instance.currentAccount?.getBoolPref(FieldKey.channelsSynced, false) == false) {
                return listOf()
            }
            val channels = NCPCore.instance.chatKit.channel.requestAllChannels()

            return channels.channelSort()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e("ChatListViewModel", "requestAllChannels failed", e)
            return listOf()
        }
    }

    fun clearChannel(channelId: String): LiveData<Resource<Boolean>> {
        // Emits a loading state first, then success with the request's result, or error with the
        // exception's text.
        return liveData {
            emit(Resource.loading(null))
            try {
                val result = NCPCore.instance.chatKit.message.requestClearMessages(channelId)
                emit(Resource.success(result))
            } catch (e: Exception) {
                emit(Resource.error(e.toString(), null))
            }
        }
    }

    fun loadMessage(channelId: String, messageId: Long) {
        val item = _loadMessages[channelId]
        // Repeats the request only when a different message id is asked for the same channel; the
        // same pair is requested once.
        if (item != null && item == messageId) {
            return
        }
        _loadMessages[channelId] = messageId
        NCPCore.instance.chatKit.message.requestMessageLoad(channelId, messageId)
    }

    fun loadAccount(accountId: String) {
        val item = _loadAccounts[accountId]
        // Each account profile is requested at most once for the life of this ViewModel, even if
        // the first request fails.
        if (item != null) {
            return
        }
        _loadAccounts[accountId] = accountId
        NCPCore.instance.account.requestGetProfile(arrayOf(accountId))
    }

    fun loadChannel(channelId: String) {
        val item = _loadChannels[channelId]
        // Like loadAccount, each channel is requested at most once per ViewModel.
        if (item != null) {
            return
        }
        _loadChannels[channelId] = channelId
        NCPCore.instance.chatKit.channel.requestGetChannel(channelId)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes every subscription made in init so events stop reaching this ViewModel.
        bag.clear()
    }

    /**
     * Owner of the shown channel list; every handler reads currentList and assigns the new list
     * back through the setter.
     */
    interface Delegate {
        var currentList: List<ChannelObject>
    }
}
