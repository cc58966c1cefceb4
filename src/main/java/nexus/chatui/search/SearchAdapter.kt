/*
 * Shows search results in a list grouped under header rows, with filters by source (local or
 * global) and by kind (channel, contact, account). setCurrentItems stores a SearchResult, and
 * getCurrentItems flattens it into one list that mixes filter enum headers with result items;
 * ListAdapter diffs that list using DiffCallback. Tapping a header link or removing a tag goes
 * through enableTagsAt. It updates currentTags and the two active filters, sends the tag labels
 * from getTags to the listener, and submits a rebuilt list. ViewHolder.bind fills RowSearch for
 * result items and SearchSeparator for headers.
 */
package nexus.chatui.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import nexus.chatui.R
import nexus.chatui.search.SearchViewModel.LocalSearchItem
import nexus.chatui.search.SearchViewModel.RemoteSearchItem
import nexus.chatui.search.SearchViewModel.SearchResult
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.rows.RowSearch
import nexus.chatui.widgets.rows.SearchSeparator
import kotlin.math.min

/**
 * Items are typed Any because the list holds both SourceFilter or ItemFilter headers and
 * LocalSearchItem or RemoteSearchItem rows. DiffCallback here refers to the shared companion
 * instance.
 */
class SearchAdapter(val context: Context) : ListAdapter<Any, SearchAdapter.ViewHolder>(DiffCallback) {

    // Last index shown per item type while no item filter is active
    private var itemTypeCount = 3

    /**
     * Active source filter. With All, both local and remote sections are listed, each with at most
     * itemTypeCount + 1 rows per kind.
     */
    private var sourceFilter: SourceFilter = SourceFilter.All
    /**
     * Active item filter. bind reads it to choose between the show more and show less labels, so
     * it must be set before a new list is submitted.
     */
    private var itemFilter: ItemFilter = ItemFilter.All

    /**
     * Receives row taps and, on each filter change, the current tag labels.
     */
    var clickListener: OnItemClickListener<Any>? = null
    /**
     * Last search result, kept so a filter change can rebuild the list without a new search. It
     * starts empty, so getCurrentItems yields an empty list before the first result arrives.
     */
    private var result = SearchResult(emptyList(), emptyList())

    /**
     * Active filter tags in the order they were added, each a SourceFilter or ItemFilter.
     * Positions match the list returned by getTags, and removeTagAt relies on that.
     */
    var currentTags: MutableList<Any> = mutableListOf()

    /**
     * Rebuilds with the filters already active, so a new search keeps the user's current tags.
     */
    fun setCurrentItems(result: SearchResult) {
        this.result = result
        submitList(getCurrentItems(result, sourceFilter, itemFilter))
    }

    /**
     * The filters are stored before submitting, so rows bound from the new list read the new
     * itemFilter. The listener gets the labels before the list is submitted.
     */
    private fun sendNewItems(source: SourceFilter, item: ItemFilter) {
        sourceFilter = source
        itemFilter = item
        val liste = getCurrentItems(result, sourceFilter, itemFilter)
        clickListener?.onUpdateTags(getTags())
        submitList(liste)
    }

    /**
     * Maps each tag to a localized label, one per entry, so the result lines up with currentTags
     * by index. All maps to an empty string, although enableTagsAt never adds an All tag. Entries
     * of any other type also map to an empty string.
     */
    fun getTags(): List<String> {
        return currentTags.map {
            when (it) {
                is ItemFilter -> {
                    when (it) {
                        ItemFilter.All -> ""
                        ItemFilter.Channel -> context.getString(R.string.channel)
                        ItemFilter.Contact -> context.getString(R.string.contact)
                        ItemFilter.Account -> context.getString(R.string.account)

                    }
                }
                is SourceFilter -> {
                    when (it) {
                        SourceFilter.All -> ""
                        SourceFilter.Local -> context.getString(R.string.local_search)
                        SourceFilter.Global -> context.getString(R.string.global_search)

                    }
                }
                else -> ""
            }
        }
    }

    /**
     * enableTagsAt removes a tag that is already present, so this removes the tag at that position
     * in currentTags; for a source tag it clears every tag. A position outside currentTags throws
     * IndexOutOfBoundsException.
     */
    fun removeTagAt(position: Int) {
        val item = currentTags.get(position)
        enableTagsAt(item)
    }

    /**
     * Toggles a filter. Tags are matched by their numeric code, and All is ignored for both kinds.
     * Passing the same tag twice adds it and then removes it.
     */
    fun enableTagsAt(item: Any) {
        if (item is SourceFilter) {
            if (item.source == SourceFilter.All.source) return;
            val index = currentTags.indexOfFirst { it is SourceFilter && it.source == item.source }
            if (index == -1) {
                currentTags.add(item)
                sendNewItems(item, itemFilter)
            } else {
                // Removing a source tag also drops any item tag and resets both filters to All,
                // returning to the combined local and global view.
                currentTags.clear()
                sendNewItems(SourceFilter.All, ItemFilter.All)
            }
        } else if (item is ItemFilter) {
            if (item.item == ItemFilter.All.item) return;
            val index = currentTags.indexOfFirst { it is ItemFilter && it.item == item.item }
            if (index == -1) {
                currentTags.add(item)
                sendNewItems(sourceFilter, item)
            } else {
                // Removing an item tag keeps the source filter and goes back to the capped
                // per-kind lists of that source.
                currentTags.removeAt(index)
                sendNewItems(sourceFilter, ItemFilter.All)
            }
        }
    }

    /**
     * Flattens a result into adapter rows for one filter pair. With source All, each source that
     * has results gets a SourceFilter header, then capped channel, account and, for local only,
     * contact rows, with no per-kind headers. With one source and item All, each non-empty kind
     * gets an ItemFilter header and capped rows. With a specific item filter, that kind's header
     * and every matching row are added. Nothing is added for a source whose list is empty.
     */
    fun getCurrentItems(
        result: SearchResult,
        source: SourceFilter,
        item: ItemFilter
    ): MutableList<Any> {
        val liste = mutableListOf<Any>()
        when (source) {
            SourceFilter.All -> {
                if (result.local.isNotEmpty()) {

                    liste.add(SourceFilter.Local)

                    val channels = result.local.filter { it.channel != null }
                    if (channels.isNotEmpty()) {
                        // The cap is an inclusive last index. With 10 channels, min(9, 3) = 3, so
                        // indices 0..3 add four rows. With 2 channels, min(1, 3) = 1, so both are
                        // added.
                        val count = min(channels.size - 1, itemTypeCount)
                        for (i in 0..count) {
                            liste.add(channels[i])
                        }
                    }

                    // The order here is channels, accounts, contacts. The Local source view below
                    // uses channels, contacts, accounts.
                    val accounts = result.local.filter { it.account != null }
                    if (accounts.isNotEmpty()) {
                        val count = min(accounts.size - 1, itemTypeCount)
                        for (i in 0..count) {
                            liste.add(accounts[i])
                        }
                    }

                    val contacts = result.local.filter { it.contact != null }
                    if (contacts.isNotEmpty()) {
                        val count = min(contacts.size - 1, itemTypeCount)
                        for (i in 0..count) {
                            liste.add(contacts[i])
                        }
                    }
                }

                // Remote results are only split into channels and accounts; getCurrentItems never
                // lists remote contact rows.
                if (result.remote.isNotEmpty()) {

                    liste.add(SourceFilter.Global)

                    val channels = result.remote.filter { it.channel != null }
                    if (channels.isNotEmpty()) {
                        val count = min(channels.size - 1, itemTypeCount)
                        for (i in 0..count) {
                            liste.add(channels[i])
                        }
                    }

                    val accounts = result.remote.filter { it.account != null }
                    if (accounts.isNotEmpty()) {
                        val count = min(accounts.size - 1, itemTypeCount)
                        for (i in 0..count) {
                            liste.add(accounts[i])
                        }
                    }
                }
            }
            SourceFilter.Local -> {
                if (result.local.isNotEmpty()) {
                    when (item) {
                        ItemFilter.All -> {
                            val channels = result.local.filter { it.channel != null }
                            if (channels.isNotEmpty()) {
                                liste.add(ItemFilter.Channel)
                                val count = min(channels.size - 1, itemTypeCount)
                                for (i in 0..count) {
                                    liste.add(channels[i])
                                }
                            }

                            val contacts = result.local.filter { it.contact != null }
                            if (contacts.isNotEmpty()) {
                                liste.add(ItemFilter.Contact)
                                val count = min(contacts.size - 1, itemTypeCount)
                                for (i in 0..count) {
                                    liste.add(contacts[i])
                                }
                            }

                            val accounts = result.local.filter { it.account != null }
                            if (accounts.isNotEmpty()) {
                                liste.add(ItemFilter.Account)
                                val count = min(accounts.size - 1, itemTypeCount)
                                for (i in 0..count) {
                                    liste.add(accounts[i])
                                }
                            }
                        }
                        // A specific item filter lists every matching row, uncapped, under a
                        // single header whose link then reads show less.
                        ItemFilter.Channel -> {
                            liste.add(ItemFilter.Channel)
                            liste.addAll(result.local.filter { it.channel != null })
                        }
                        ItemFilter.Contact -> {
                            liste.add(ItemFilter.Contact)
                            liste.addAll(result.local.filter { it.contact != null })
                        }
                        ItemFilter.Account -> {
                            liste.add(ItemFilter.Account)
                            liste.addAll(result.local.filter { it.account != null })
                        }
                    }
                }
            }
            SourceFilter.Global -> {
                if (result.remote.isNotEmpty()) {
                    when (item) {
                        ItemFilter.All -> {
                            val channels = result.remote.filter { it.channel != null }
                            if (channels.isNotEmpty()) {
                                liste.add(ItemFilter.Channel)
                                val count = min(channels.size - 1, itemTypeCount)
                                for (i in 0..count) {
                                    liste.add(channels[i])
                                }
                            }

                            val accounts = result.remote.filter { it.account != null }
                            if (accounts.isNotEmpty()) {
                                liste.add(ItemFilter.Account)
                                val count = min(accounts.size - 1, itemTypeCount)
                                for (i in 0..count) {
                                    liste.add(accounts[i])
                                }
                            }
                        }
                        ItemFilter.Channel -> {
                            liste.add(ItemFilter.Channel)
                            liste.addAll(result.remote.filter { it.channel != null })
                        }
                        // Only the header is added here; no remote rows are selected by contact.
                        ItemFilter.Contact -> {
                            liste.add(ItemFilter.Contact)
                        }
                        ItemFilter.Account -> {
                            liste.add(ItemFilter.Account)
                            liste.addAll(result.remote.filter { it.account != null })
                        }
                    }
                }
            }
        }

        return liste
    }

    /**
     * Both read the list last submitted through submitList, which ListAdapter swaps in after
     * diffing.
     */
    override fun getItemCount(): Int {
        return currentList.size
    }

    override fun getItem(position: Int): Any {
        return currentList.get(position)
    }

    /**
     * Result items become content rows. Anything else becomes a header, and getCurrentItems adds
     * only SourceFilter or ItemFilter entries besides results. Header is ordinal 0 and Content is
     * ordinal 1.
     */
    override fun getItemViewType(position: Int): Int {
        val item = currentList.get(position)
        return if (item is LocalSearchItem || item is RemoteSearchItem) {
            ViewType.Content.ordinal
        } else {
            ViewType.Header.ordinal
        }
    }

    /**
     * getItemViewType returns only the two ordinals handled here, so the plain View fallback is
     * not created for lists built by getCurrentItems. bind would throw for such a view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == ViewType.Content.ordinal) {
            ViewHolder(RowSearch(context))
        } else if (viewType == ViewType.Header.ordinal) {
            ViewHolder(SearchSeparator(context))
        } else {
            ViewHolder(View(context))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, position)
    }

    /**
     * Declared inner so bind can reach context, itemFilter, clickListener and enableTagsAt of the
     * adapter.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Fills a row by view type. RowSearch gets a title, a description, an avatar and a click
         * handler. SearchSeparator gets a label and a show more or show less link that changes the
         * filters.
         */
        fun bind(item: Any, position: Int) {
            if (view is RowSearch) {
                if (item is LocalSearchItem) {
                    if (item.account != null) {
                        val account = item.account
                        view.titleTv.text = account.displayName
                        view.descTv.text = ""
                        // A lastSeen of 0 leaves the description empty instead of showing online
                        // text.
                        if (account.lastSeen != 0L) {
                            view.descTv.text = ChatUiUtils.getOnlineText(
                                context,
                                account.lastSeen
                            )
                        }
                        view.avatarView.showAvatar(account, true, true)

                    } else {
                        val channel = item.channel
                        val contact = item.contact

                        if (channel != null) {
                            // Direct message channels show their owner's name and status text. A
                            // null owner leaves both texts null.
                            if (channel.isDirectMessage) {
                                view.titleTv.text = channel.owner?.displayName
                                view.descTv.text = channel.owner?.statusText
                            } else {
                                view.titleTv.text = channel.title
                                // getQuantityText picks the plural form matching recipientsCount,
                                // and String.format then fills that same count into the chosen
                                // text.
                                val desc =
                                    context.resources.getQuantityText(
                                        R.plurals.mebers_count,
                                        channel.recipientsCount
                                    )
                                view.descTv.text =
                                    String.format(desc.toString(), channel.recipientsCount)
                            }

                            view.avatarView.showAvatar(channel, true)

                        } else if (contact != null) {
                            view.titleTv.text = contact.displayName
                            val entity = contact.entities.firstOrNull()
                            view.descTv.text = entity?.formatted
                            view.avatarView.showAvatar(contact, true)
                        }
                    }
                } else if (item is RemoteSearchItem) {
                    if (item.account != null) {
                        val account = item.account
                        // Falls back to the generic user label when the remote account has no
                        // display name.
                        view.titleTv.text = account.displayName ?: context.getString(R.string.user)
                        view.descTv.text = ""

                        // The online text is set only when both presence and its lastChange exist;
                        // otherwise the description stays empty.
                        account.presence?.let {
                            it.lastChange?.let { timestamp ->
                                view.descTv.text = ChatUiUtils.getOnlineText(context, timestamp.toLong())
                            }
                        }

                        view.avatarView.showAvatar(account, true)
                    } else {
                        val channel = item.channel
                        if (channel != null) {
                            val title = channel.title
                            view.titleTv.text = title

                            // A null recipientsCount is treated as 0, both for choosing the plural
                            // form and for the number shown.
                            val desc = context.resources.getQuantityText(R.plurals.mebers_count, channel.recipientsCount ?: 0)
                            view.descTv.text = String.format(desc.toString(), channel.recipientsCount ?: 0)

                            view.avatarView.showAvatar(channel, true)
                        }
                    }

                }

                // The listener gets the position captured when this row was bound, and a null
                // name.
                itemView.setOnClickListener {
                    clickListener?.onItemClick(item, position, null)
                }
            } else if (view is SearchSeparator) {
                // SourceFilter headers appear only in the combined view, so their link always
                // reads show more, and tapping it narrows the list to that source.
                if (item is SourceFilter) {
                    when (item) {
                        SourceFilter.Local -> view.titleTv.text = context.getString(R.string.local_search)

                        SourceFilter.Global -> view.titleTv.text = context.getString(R.string.global_search)
                        else -> {}
                    }
                    view.moreTv.text = context.getString(R.string.show_more)
                    view.moreTv.setOnClickListener {
                        enableTagsAt(item)
                    }
                } else if (item is ItemFilter) {

                    when (item) {
                        ItemFilter.Channel -> {
                            view.titleTv.text = context.getString(R.string.channel)
                        }
                        ItemFilter.Contact -> {
                            view.titleTv.text = context.getString(R.string.contact)
                        }
                        ItemFilter.Account -> {
                            view.titleTv.text = context.getString(R.string.account)
                        }
                        else -> {}
                    }

                    // The link reads show less on the header of the kind currently filtered, whose
                    // rows are uncapped.
                    if (item.item == itemFilter.item) {
                        view.moreTv.text = context.getString(R.string.show_less)
                    } else {
                        view.moreTv.text = context.getString(R.string.show_more)
                    }

                    // Reads itemFilter before enableTagsAt changes it, so the label flips to the
                    // state the toggle is about to enter.
                    view.moreTv.setOnClickListener {

                        if (item.item == itemFilter.item) {
                            (this.view as SearchSeparator).moreTv.text = context.getString(R.string.show_more)
                        } else {
                            (this.view as SearchSeparator).moreTv.text = context.getString(R.string.show_less)
                        }

                        enableTagsAt(item)
                    }
                }
            } else {
                // Reached only when a holder wraps a view that is neither RowSearch nor
                // SearchSeparator.
                throw Exception("hop")
            }
        }
    }

    /**
     * Numeric codes that enableTagsAt uses to match tags. They do not overlap the ItemFilter
     * codes.
     */
    enum class SourceFilter(val source: Int) {
        All(10), Local(11), Global(12),
    }

    /**
     * Codes 21 to 24. All is never stored as a tag.
     */
    enum class ItemFilter(val item: Int) {
        All(21), Channel(22), Contact(23), Account(24),
    }


    /**
     * The ordinals serve as the RecyclerView view type values.
     */
    enum class ViewType {
        Header, Content,
    }

    /**
     * onItemClick receives the tapped result item. onUpdateTags receives the labels from getTags
     * after each filter change.
     */
    interface OnItemClickListener<T> {
        fun onItemClick(item: T, position: Int, name: String?)
        fun onUpdateTags(tags: List<String>)
    }

    companion object {
        @JvmField
        val DiffCallback = DiffCallback()
    }

    class DiffCallback : DiffUtil.ItemCallback<Any>() {

        /**
         * Two result rows match when both are of one kind and share a channel id, account id or
         * contact id, checked in that order. A local row never matches a remote one. Headers match
         * when they are the same enum constant, so a header kept across rebuilds is reused rather
         * than re-created.
         */
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            if (oldItem is LocalSearchItem && newItem is LocalSearchItem) {
                val oldChannel = oldItem.channel
                val newChannel = newItem.channel

                if (oldChannel != null && newChannel != null) {
                    if (oldChannel.id == newChannel.id) {
                        return true
                    }
                }


                val oldAccount = oldItem.account
                val newAccount = newItem.account

                if (oldAccount != null && newAccount != null) {
                    if (oldAccount.accountId == newAccount.accountId) {
                        return true
                    }
                }

                val oldContact = oldItem.contact
                val newContact = newItem.contact

                if (oldContact != null && newContact != null) {
                    if (oldContact.id == newContact.id) {
                        return true
                    }
                }
            } else if (oldItem is RemoteSearchItem && newItem is RemoteSearchItem) {
                val oldAccount = oldItem.account
                val newAccount = newItem.account
                if (oldAccount != null && newAccount != null) {
                    if (oldAccount.accountID == newAccount.accountID) {
                        return true
                    }
                }

                val oldChannel = oldItem.channel
                val newChannel = newItem.channel

                if (oldChannel != null && newChannel != null) {
                    if (oldChannel.id == newChannel.id) {
                        return true
                    }
                }
            }else{
                if(oldItem is SourceFilter && newItem is SourceFilter){
                    if(oldItem== newItem){
                        return  true
                    }
                }else if( oldItem is ItemFilter && newItem is ItemFilter){
                    if(oldItem== newItem){
                        return  true
                    }
                }
            }
            return false
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            // Rows kept by areItemsTheSame are rebound when their data changes. Header labels
            // that depend on the active filter are updated by hand in the click handlers.
            return oldItem == newItem
        }
    }

}
