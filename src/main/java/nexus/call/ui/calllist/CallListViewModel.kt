/*
 * Keeps a list of call records and turns it into grouped rows for a call-list screen. initialLoad
 * fetches the first page and loadNext pages further back from the oldest start time. Call-history
 * and account events are merged into the same list by id. Every path ends in submitCalls, which
 * replaces history and posts grouped rows to calls. The loading flag keeps loadNext from starting
 * while a page request is running, and the subscriptions are dropped in onCleared.
 */
package nexus.call.ui.calllist

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.utils.Resource
import nexus.call.callKit
import nexus.call.helpers.deleteCallHistory
import nexus.call.helpers.getCallHistory
import nexus.call.models.CallObject
import nexus.chat.chatKit
import nexus.chat.models.ChannelObject
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.models.AccountObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import kotlin.math.abs

class CallListViewModel : ViewModel() {
    /**
     * Holds the three subscriptions made in init; clearing it in onCleared stops events from
     * reaching this model after it is gone.
     */
    private val bag = CompositeDisposable()
    private var isMissed: Boolean = false

    /**
     * Raw calls from pages and events. submitCalls swaps in a new copy each time, and every update
     * starts from this list.
     */
    var history:ArrayList<CallObject> = ArrayList()
    /**
     * Grouped rows, with the newest group first.
     */
    val calls:MutableLiveData<List<CallHistory>> = MutableLiveData()
    val loading:MutableLiveData<Boolean> = MutableLiveData(false)

    init {
        NCPCore.instance.chatKit.channelUpdates.subscribe {
            updatedChannel(it)
        }.addTo(bag)

        NCPCore.instance.account.accountChangeEvent.subscribe {
            updatedAccount(it)
        }.addTo(bag)

        NCPCore.instance.callKit.callHistoryUpdates.subscribe {
            updateCallHistory(it)
        }.addTo(bag)
    }

    /**
     * Passes a null id for the first page and clears loading before merging. On failure it still
     * posts the current history, so calls added by events before the load still show.
     */
    fun initialLoad(count: Int = 50) {
        loading.postValue(true)
        viewModelScope.launch {
            try {
                val history = NCPCore.instance.callKit.callManager.getCallHistory(
                    null,
                    count
                )
                loading.postValue(false)
                // distinctBy removes repeats within this page; calls an update already added are not added twice.
                this@CallListViewModel.history.addAll(history.distinctBy { it.id }.filter { c ->
                    this@CallListViewModel.history.none { it.id == c.id }
                })
                submitCalls(this@CallListViewModel.history)
            } catch (e: Exception) {
                loading.postValue(false)
                submitCalls(this@CallListViewModel.history)
            }
        }
    }

    fun loadNext(count: Int = 50) {
        // Only one page request runs at a time; a call made while loading is not false is logged
        // and dropped.
        if (loading.value == false) {
            loading.postValue(true)
            viewModelScope.launch {
                try {
                // Page backwards from the oldest call already loaded
                val id = this@CallListViewModel.history.minByOrNull { it.startedAt }?.id

                // When history is empty the id is null, so the first page is fetched again. Calls
                // whose id is already held are skipped.
                NCPCore.instance.callKit.callManager.getCallHistory(
                    id,
                    count
                ).filter {
                    this@CallListViewModel.history.none { c ->
                        c.id == it.id
                    }
                }.let {
                    this@CallListViewModel.history.addAll(it)
                }

                loading.postValue(false)
                submitCalls(this@CallListViewModel.history)
                } catch (e: Exception) {
                    loading.postValue(false)
                }
            }
        } else {
            Log.e("TAG", "loadNext: IN Progress = true")
        }
    }

    /**
     * Sorts the calls newest first and walks them once. A call joins the current group when
     * isInGroup matches it to that group's first call; otherwise it starts a new group. Only the
     * current group is checked, so the sequence A 10:00, A 9:30, B 9:20, A 9:10 gives three rows:
     * A with two calls, B, then A. Gaps are measured from the group's first call: A 10:00, 9:30
     * and 9:05 form one group, but a call at 8:55 (65 minutes after 10:00) would start another.
     */
    fun submitCalls(calls: List<CallObject>) {
        this.history = ArrayList(calls)

        val list = ArrayList<CallHistory>()
        var group: CallHistory? = null

        calls.sortedByDescending {
            it.startedAt
        }.forEach { call ->
            when {
                group != null && isInGroup(call, group!!.mainCall) -> {
                    group!!.calls += call
                }
                else -> list.add(CallHistory(call, arrayOf(call))).also {
                    group = list.last()
                }
            }
        }

        this@CallListViewModel.calls.postValue(list.sortedByDescending {
            it.mainCall.startedAt
        })
    }

    /**
     * Update and Create both replace the call with the same id, or append it if none matches.
     * Delete reposts only when the id is found. Other types are ignored.
     */
    private fun updateCallHistory(update: NotifyObject<CallObject>) {
        when (update.type) {
            NotifyType.Update -> mutableListOf<CallObject>().let {
                it.addAll(history)
                val index = it.indexOfFirst {
                    it.id == update.value.id
                }

                if (index != -1) {//updated call item
                    it[index] = update.value
                } else {//new call item
                    it.add(update.value)
                }
                submitCalls(it)
            }
            NotifyType.Create -> mutableListOf<CallObject>().let {
                it.addAll(history)
                val index = it.indexOfFirst { it.id == update.value.id }

                if (index != -1) {//updated call item
                    it[index] = update.value
                } else {//new call item
                    it.add(update.value)
                }
                submitCalls(it)
            }
            NotifyType.Delete -> mutableListOf<CallObject>().let {
                it.addAll(history)
                val index = it.indexOfFirst { it.id == update.value.id }
                if (index != -1) {
                    it.removeAt(index)
                    submitCalls(it)
                }
            }
            else -> {
            }
        }
    }

    private fun updatedChannel(update: NotifyObject<ChannelObject>) {

    }

    /**
     * The list holds the same call objects as history, so setting caller changes them in place. It
     * matches on either the caller's account id or the id from findCaller, and reposts only if at
     * least one call matched.
     */
    private fun updatedAccount(accountObject: AccountObject) =
        mutableListOf<CallObject>().let { list ->
            var isUpdated = false
            list.addAll(history)
            list.forEachIndexed { i, call ->
                when {
                    call.caller?.accountId == accountObject.accountId -> {
                        call.caller = accountObject
                        isUpdated = true
                        list[i] = call
                    }
                    call.findCaller()?.accountID == accountObject.accountId -> {
                        call.caller = accountObject
                        isUpdated = true
                        list[i] = call
                    }
                }
            }
            if (isUpdated) submitCalls(list)
        }

    // Calls from the same caller started within an hour of each other form one group
    private fun isInGroup(call: CallObject, last: CallObject?): Boolean {
        // With no last call, the gap is measured from zero. 3600000 ms is one hour, so calls 59
        // minutes apart can group. Two calls whose found caller ids are both null also count as
        // the same caller.
        val interval = abs(call.startedAt - (last?.startedAt ?: 0))

        val accountOfCall = call.findCaller()?.accountID
        val accountOfLast = last?.findCaller()?.accountID
        return (accountOfCall == accountOfLast && interval <= 3600000)
    }

    /**
     * Emits loading, then success on true or an error on false or an exception. It does not touch
     * history; the list only shrinks when a Delete event arrives.
     */
    fun deleteCall(callId: String): LiveData<Resource<Boolean>> = liveData(Dispatchers.Default) {
        emit(Resource.loading(null))

        try {
            val result = NCPCore.instance.callKit.callManager.deleteCallHistory(
                callId
            )
            if (result) {
                emit(Resource.success(true))
            } else {
                emit(Resource.error("Delete call error", null))
            }
        } catch (e: Exception) {
            emit(Resource.error("Delete call error", null))
        }
    }

    /**
     * One row: mainCall is the newest call in the group, and calls holds every member, starting
     * with mainCall.
     */
    class CallHistory(val mainCall: CallObject, var calls: Array<CallObject>) {
        // The caller as it was when the list was made: an account update sets mainCall.caller in place.
        val caller = mainCall.caller
    }

    override fun onCleared() {
        super.onCleared()
        bag.clear()
    }
}
