package nexus.appui.utils.pagination

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class SlidingData<Value>() {

    var enableDebug = false
    var listener : SlidingDataListener<Value>? = null
    var initialLoadSize = 25
    var pageSize = 20
    var perfetchSize = 5
    internal var loadStates = LoadStates.IDLE
    private val mainDispatcher = Dispatchers.Main
    internal val workerDispatcher = Dispatchers.Default
    /**
     * Copy-on-write lets a listener add or remove listeners while a dispatch is iterating, without
     * a concurrent modification error.
     */
    private val listeners = CopyOnWriteArrayList<(LoadStates) -> Unit>()
    internal var lastCurrentList = listOf<Value>()


    /**
     * Add an observer to monitor changes in the refresh, prepend, and append states.
     *
     * @param listener The listener to be invoked when there are updates to the load state.
     *
     */
    fun addListener(
        listener: (LoadStates) -> Unit
    ) {
        this.listeners.add(listener)
        // A new listener gets the current state at once instead of waiting for the next change.
        listener(this.loadStates)
    }

    /**
     * Remove a previously added observer for changes in the refresh, prepend, and append states.

     * @param listener The previously added listener to remove.
     *
     */
    fun removeListener(
        listener: (LoadStates) -> Unit
    ) {
        this.listeners.remove(listener)
    }

    internal fun modifyLoadStateAndDispatch(
        loadType: LoadType,
        newState: LoadState,
    ) {
        loadStates = loadStates.modifyState(
            loadType = loadType,
            newState = newState,
        )
        // Listeners run on the calling thread, which is Main when called from getItem.
        listeners.forEach { it(loadStates) }
    }

    internal fun log(msg : String) {
        if (enableDebug) {
            Log.d(SlidingData::class.simpleName, msg)
        }
    }

    fun getItem(currentList : List<Value>, position: Int) {
        log("getItem: $position, listSize: ${currentList.size}")
        // Each call records the list it was given. A load takes its pivot from this latest list
        // when it starts and adds its page onto that same list, so a load queued with an older
        // list asks from the newest end and adds nothing the list already holds.
        lastCurrentList = currentList
        // The checks and state changes all run on Main, and each direction's Loading guard stops
        // overlapping loads of that direction.
        CoroutineScope(mainDispatcher).launch {
            if (currentList.isEmpty()) {
                // An empty list only triggers the initial load, and only when no load is already running
                if (!(loadStates.refresh is LoadState.NotLoading
                            || loadStates.refresh is LoadState.Error)) {
                    return@launch
                }
                modifyLoadStateAndDispatch(
                    loadType = LoadType.REFRESH,
                    newState = LoadState.Loading,
                )
                val list = try {
                    withContext(workerDispatcher) {
                         initialLoad(position, initialLoadSize)
                    }
                } catch (e: Exception) {
                    modifyLoadStateAndDispatch(
                        loadType = LoadType.REFRESH,
                        newState = LoadState.Error(e),
                    )
                    return@launch
                }
                // REFRESH turns Complete only once the listener has applied the list, so an
                // empty-list call made meanwhile still sees Loading and is skipped. With no
                // listener the callback never runs and the state stays Loading.
                listener?.setCurrentList(list) {
                    modifyLoadStateAndDispatch(
                        loadType = LoadType.REFRESH,
                        newState = LoadState.NotLoading.Complete,
                    )
                }
                return@launch
            }
            // Example: size 40 and perfetchSize 5 trigger an append at positions 35 to 39, since
            // 40 - 35 = 5.
            if (currentList.size - position <= perfetchSize) {
                if (!(loadStates.append.endOfPaginationReached || loadStates.append == LoadState.Loading)) {
                    log("load loadType: APPEND, appendState: ${loadStates.append}")
                    modifyLoadStateAndDispatch(
                        loadType = LoadType.APPEND,
                        newState = LoadState.Loading
                    )
                    val held = lastCurrentList
                    val list = try {
                        withContext(workerDispatcher) {
                            // The list is non-empty here. The last item anchors the page, and the
                            // position is the index its first new item would take.
                            loadAppend(item = held.last(), position = held.size, loadSize = pageSize)
                        }
                    } catch (e: Exception) {
                        modifyLoadStateAndDispatch(
                            loadType = LoadType.APPEND,
                            newState = LoadState.Error(e),
                        )
                        return@launch
                    }
                    // An empty page marks the end, and from then on the guard above skips every
                    // later append in this instance.
                    val newState = if (list.isEmpty()) {
                        LoadState.NotLoading.Complete
                    } else {
                        LoadState.NotLoading.Incomplete
                    }
                    if (list.isNotEmpty()) {
                        val nList = held.toMutableList()
                        nList.addAll(list)
                        lastCurrentList = nList
                        // APPEND leaves Loading only in the commit callback, so with no listener
                        // later appends stay blocked.
                        listener?.setCurrentList(nList) {
                            modifyLoadStateAndDispatch(
                                loadType = LoadType.APPEND,
                                newState = newState,
                            )
                        }
                    } else {
                        modifyLoadStateAndDispatch(
                            loadType = LoadType.APPEND,
                            newState = newState
                        )
                    }
                } else {
                    log("not load loadType: APPEND, appendState: ${loadStates.append}")
                }
            }
            // Example: perfetchSize 5 triggers a prepend at positions 0 to 4. A list of 8 at
            // position 3 triggers an append and then a prepend, one after the other.
            if (position < perfetchSize) {
                if (!(loadStates.prepend.endOfPaginationReached || loadStates.prepend == LoadState.Loading)) {
                    log("load loadType: PREPEND, appendState: ${loadStates.prepend}")
                    modifyLoadStateAndDispatch(
                        loadType = LoadType.PREPEND,
                        newState = LoadState.Loading
                    )
                    val held = lastCurrentList
                    val list = try {
                        withContext(workerDispatcher) {
                            // New items are inserted before index 0, so the first current item anchors
                            // the page.
                            loadPrepend(item = held.first(), position = 0, loadSize = pageSize)
                        }
                    } catch (e: Exception) {
                        modifyLoadStateAndDispatch(
                            loadType = LoadType.PREPEND,
                            newState = LoadState.Error(e),
                        )
                        return@launch
                    }
                    // An empty page marks the start as reached, so later prepends are skipped.
                    val newState = if (list.isEmpty()) {
                        LoadState.NotLoading.Complete
                    } else {
                        LoadState.NotLoading.Incomplete
                    }
                    if (list.isNotEmpty()) {
                        val nList = held.toMutableList()
                        // Inserting at 0 keeps the loaded page in its own order ahead of the
                        // existing items.
                        nList.addAll(0, list)
                        listener?.setCurrentList(nList) {
                            modifyLoadStateAndDispatch(
                                loadType = LoadType.PREPEND,
                                newState = newState,
                            )
                        }
                    } else {
                        modifyLoadStateAndDispatch(
                            loadType = LoadType.PREPEND,
                            newState = newState
                        )
                    }
                } else {
                    log("not load loadType: PREPEND, prependState: ${loadStates.prepend}")
                }
            }
        }
    }

    abstract suspend fun initialLoad(position: Int, loadSize: Int): List<Value>
    abstract suspend fun loadAppend(item: Value, position: Int, loadSize: Int): List<Value>
    abstract suspend fun loadPrepend(item: Value, position: Int, loadSize: Int): List<Value>

    /**
     * The type of load being performed for paged data.
     */
    enum class LoadType {
        /** Initial load, triggered when the current list is empty. */
        REFRESH,

        /** Load items to be prepended to the start of the list, triggered upon nearing the start. */
        PREPEND,

        /** Load items to be appended to the end of the list, triggered upon nearing the end. */
        APPEND
    }

    /**
     * Sealed class representing the state of loading operations with specific types of loading and their states.
     * Each state signifies a specific type of load operation and its state.
     * The states include not currently loading, loading, and load error.
     *
     * @property endOfPaginationReached A boolean indicating whether the end of pagination has been reached.
     */
    sealed class LoadState(
        val endOfPaginationReached: Boolean
    ) {
        class NotLoading (
            endOfPaginationReached: Boolean
        ) : LoadState(endOfPaginationReached = endOfPaginationReached) {

            override fun toString(): String {
                return "NotLoading(endOfPaginationReached=$endOfPaginationReached)"
            }

            companion object {
                internal val Complete = NotLoading(true)
                internal val Incomplete = NotLoading(false)
            }
        }
        object Loading : LoadState(false) {
            override fun toString(): String {
                return "Loading(endOfPaginationReached=$endOfPaginationReached)"
            }
        }
        class Error(
            val error: Throwable,
        ) : LoadState(false) {
            override fun toString(): String {
                return "Error(endOfPaginationReached=$endOfPaginationReached, error=$error)"
            }
        }
    }

    data class LoadStates(
        val refresh: LoadState,
        val prepend: LoadState,
        val append: LoadState,
    ) {
        internal fun modifyState(loadType: LoadType, newState: LoadState): LoadStates {
            return when (loadType) {
                LoadType.APPEND -> {
                    copy(append = newState)
                }
                LoadType.PREPEND -> {
                    copy(prepend = newState)
                }
                LoadType.REFRESH -> {
                    copy(refresh = newState)
                }
            }
        }

        internal operator fun get(loadType: LoadType): LoadState {
            return when (loadType) {
                LoadType.APPEND -> {
                    append
                }
                LoadType.PREPEND -> {
                    prepend
                }
                LoadType.REFRESH -> {
                    refresh
                }
            }
        }

        companion object {
            /**
             * All three types start Incomplete and not loading, so the first calls may load in any
             * direction.
             */
            val IDLE = LoadStates(
                refresh = LoadState.NotLoading.Incomplete,
                prepend = LoadState.NotLoading.Incomplete,
                append = LoadState.NotLoading.Incomplete,
            )
        }
    }
}
