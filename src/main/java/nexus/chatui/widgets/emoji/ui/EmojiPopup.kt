/*
 * Builds an emoji keyboard inside a PopupWindow and places it at the bottom of the screen, sized
 * to the last measured soft-keyboard height. The pager holds the recent emojis, one grid per
 * installed category, and then a GIF page and a gallery page when the permissions allow. The tab
 * strip mirrors these pages and adds a backspace key. A global-layout listener, added in toggle
 * and removed on dismiss, tracks the keyboard and reports it to the EmojiDelegate. GIF results and
 * gallery albums arrive from outside through setGifs and photosLoaded, after the popup has asked
 * the delegate or ChatImageUtils for them.
 */
package nexus.chatui.widgets.emoji.ui

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.chat.methods.TenorMedia
import nexus.chat.methods.TenorObject
import nexus.chatui.ChatConstants
import nexus.chatui.R
import nexus.chatui.adapters.GifAdapter
import nexus.chatui.adapters.PhotosRVAdapter
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.emoji.Emoji
import nexus.chatui.widgets.emoji.listeners.OnEmojiClickListener
import nexus.chatui.widgets.emoji.listeners.OnEmojiLongClickListener

/**
 * Emoji keyboard shown in place of the soft keyboard: one page per emoji category and, when
 * allowed, a GIF page and a gallery page. It takes the keyboard's height while the keyboard is
 * open; otherwise it lifts the root view by its own height.
 */
class EmojiPopup(
    private val fragment: BaseFragment?,
    private val rootView: View,
    private val editText: EmojiEditText,
    private val onEmojiClickListener: OnEmojiClickListener?,
    private val onEmojiLongClickListener: OnEmojiLongClickListener?,
    showMediaPages: Boolean
) {

    /**
     * Callbacks to the host for keyboard open and close, popup shown and dismissed, and the
     * requests and picks of the GIF and gallery pages. onGifNext carries the feed's emoji (null
     * for trending) and the cursor (null for the first page).
     */
    interface EmojiDelegate {
        fun onKeyboardOpen(keyBoardHeight: Int)
        fun onKeyboardClose()
        fun onEmojiPopupShown()
        fun onEmojiPopupDismiss()
        fun onSendSticker(stickerId: String)
        fun onPhotoClick(selectedPhotos: HashMap<Int, ChatImageUtils.PhotoEntry>)
        fun onGifNext(emoji: String?, next: String?)
        fun onGifClick(gif: TenorMedia)
        fun onGifSearch()
    }

    /**
     * Without a fragment, the root view's context must itself be an Activity, or this cast throws.
     */
    private val activity: Activity = fragment?.requireActivity() ?: rootView.context as Activity
    private val popupWindow = PopupWindow(activity)
    private val variantManager = VariantEmojiManager(activity)
    /**
     * Receives the same clickListener as the grids, so a tone picked there goes through
     * emojiClick.
     */
    private val variantPopup: EmojiVariantPopup
    private var delegate: EmojiDelegate? = null
    /**
     * Every grid reports its taps here, so input, tone memory and recents are handled in one
     * place.
     */
    private val clickListener = OnEmojiClickListener { view, emoji -> emojiClick(view, emoji) }
    /**
     * Assigned in init after variantPopup exists, because its lambda shows that popup.
     */
    private val longClickListener: OnEmojiLongClickListener

    /** The emojis picked last, newest first, across app starts; their page comes first. */
    private val recentPreferences = activity.applicationContext.getSharedPreferences("emoji-recent-manager", Context.MODE_PRIVATE)
    /**
     * Kept as a field so toggle can re-initialise it with the current recents each time the popup
     * opens.
     */
    private val recentGrid = EmojiGridView(activity)

    /**
     * Set and cleared only by onGlobalLayoutListener.
     */
    private var isKeyboardOpen = false
    /**
     * The last keyboard height seen, in px. This default is the popup height until a keyboard has
     * been measured.
     */
    private var keyboardHeight = Theme.dp(260f)
    /**
     * Bottom padding that showAtBottom added to rootView when no keyboard was open; 0 means the
     * popup sits over the keyboard instead. The dismiss listener takes exactly this amount off
     * again.
     */
    private var liftedPadding = 0

    /**
     * Whether the gallery and GIF pages are built; setPermissions changes these values and
     * rebuilds the pages.
     */
    private var sendMedia = showMediaPages
    private var sendGifs = showMediaPages
    /**
     * Span count for the GIF and gallery grids. fixLayoutInternal switches it between 3 and 5, and
     * grids created later start with the current value.
     */
    private var columnsCount = 3

    private val pager = ViewPager(activity)
    private val tabsLyt = LinearLayout(activity)
    /**
     * Each page view paired with its tab icon, in pager order: the emojiPages first, then GIF and
     * gallery when enabled. Tab i in tabsLyt belongs to pages[i].
     */
    private val pages = ArrayList<Pair<View, Int>>()
    /**
     * The recent page at index 0, then one page per category; built once in init and reused by
     * every buildPages call.
     */
    private val emojiPages = ArrayList<Pair<View, Int>>()

    /**
     * The list handed to GifAdapter. It is only changed in place, always followed by
     * notifyDataSetChanged.
     */
    private val gifs = ArrayList<TenorObject>()
    /**
     * Cursor for the next GIF page. It is null before any result or when setGifs received no
     * cursor, and then the adapter's nextGif callback asks for nothing.
     */
    private var nextGif: String? = null
    /**
     * Emoji of the current GIF feed; null means trending.
     */
    private var emojiGif: String? = null
    /**
     * Created lazily by createGifPage and reused by later buildPages calls, so loaded results
     * survive a permission change.
     */
    private var gifPage: View? = null
    private var gifAdapter: GifAdapter? = null
    private var gifGrid: GridLayoutManager? = null
    private var gifProgress: ProgressBar? = null
    private var gifTv: TextView? = null

    /**
     * Created once by createGalleryPage and reused in the same way.
     */
    private var galleryPage: View? = null
    private var photoAdapter: PhotosRVAdapter? = null
    private var galleryGrid: GridLayoutManager? = null

    /**
     * Keyboard heights below 100 dp (navigation bars) are not taken as a keyboard. A popup shown
     * over the keyboard follows its height and closes when it goes away.
     */
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val visible = Utils.windowVisibleDisplayFrame(activity)
        // Height of the screen hidden below the visible frame. For example, a 2400 px screen with
        // a visible bottom of 1500 gives 900.
        val height = Utils.screenHeight(activity) - visible.bottom
        if (height > Utils.dpToPx(activity, 100f)) {
            // Stored even while the popup is hidden, so the next showAtBottom uses the real
            // keyboard height.
            keyboardHeight = height
            // The delegate hears onKeyboardOpen once per change, not on every layout pass.
            if (!isKeyboardOpen) {
                isKeyboardOpen = true
                delegate?.onKeyboardOpen(height)
            }
            // The keyboard resized while the popup covers it, so the popup is moved and resized to
            // match. For example, a height of 900 puts its top at y = 2400 - 900 = 1500.
            if (popupWindow.isShowing && popupWindow.height != height) {
                val point = Point(0, Utils.screenHeight(activity) - height)
                popupWindow.update(point.x, point.y, visible.right, height)
                Utils.fixPopupLocation(popupWindow, point)
            }
        } else if (isKeyboardOpen) {
            isKeyboardOpen = false
            delegate?.onKeyboardClose()
            // liftedPadding tells the two cases apart: a lifted popup was shown without the
            // keyboard, so it stays open.
            if (liftedPadding == 0 && popupWindow.isShowing) dismiss()
        }
    }

    init {
        // Layout: the pager takes the remaining height, followed by a 1 px divider and the tab
        // strip.
        val contentLyt = LinearLayout(activity)
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.setBackgroundColor(Theme.getColor("key_emojiBackground"))
        contentLyt.addView(pager, ViewUtils.linearParams(-1, 0, 1f))

        val line = View(activity)
        line.setBackgroundColor(Theme.getColor("key_dividerGrey"))
        contentLyt.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1)
        tabsLyt.orientation = LinearLayout.HORIZONTAL
        contentLyt.addView(tabsLyt, ViewUtils.linearParams(-1, Theme.dp(40f), 0f))

        // Must exist before longClickListener, whose lambda shows it.
        variantPopup = EmojiVariantPopup(rootView, clickListener)
        longClickListener = OnEmojiLongClickListener { view, emoji ->
            variantPopup.show(view, emoji)
            onEmojiLongClickListener?.onEmojiLongClick(view, emoji)
        }
        // The recent grid is added first so that it becomes page 0.
        emojiPages.add(Pair(recentGrid.init(clickListener, longClickListener, recentEmojis(), variantManager), R.drawable.emoji_recent))
        // getInstance throws unless EmojiManager.install ran before this popup was built.
        for (category in EmojiManager.getInstance().categories) {
            val grid = EmojiGridView(activity).init(clickListener, longClickListener, category.emojis, variantManager)
            emojiPages.add(Pair(grid, category.icon))
        }

        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
                // The first GIF page is asked for when the GIF page is first opened.
                if (pages.getOrNull(position)?.first == gifPage && gifs.isEmpty()) {
                    // Offline, the tap-to-load text is shown instead, and tapping it retries.
                    if (ChatUiUtils.isInternetConnected(activity)) {
                        gifProgress?.visibility = View.VISIBLE
                        delegate?.onGifNext(emojiGif, nextGif)
                    } else gifTv?.visibility = View.VISIBLE
                }
            }
        })
        // Needs emojiPages filled first; it builds the pager adapter and the tabs.
        buildPages()
        // With no recents, the popup opens on the first category. buildPages must have set the
        // adapter first, or there would be no page at this index.
        if (recentGrid.adapter.isEmpty) pager.currentItem = 1

        popupWindow.contentView = contentLyt
        // The popup does not need the input method, so it can be shown over the soft keyboard.
        popupWindow.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        popupWindow.setBackgroundDrawable(ColorDrawable())
        // Every dismissal, whatever path triggered it, undoes the lift, stops keyboard tracking
        // and tells the delegate.
        popupWindow.setOnDismissListener {
            variantPopup.dismiss()
            if (liftedPadding != 0) {
                // Subtracts only what showAtBottom added, keeping any padding the root view had
                // before.
                rootView.setPadding(rootView.paddingLeft, rootView.paddingTop, rootView.paddingRight, rootView.paddingBottom - liftedPadding)
                liftedPadding = 0
            }
            Utils.removeOnGlobalLayoutListener(activity.window.decorView, onGlobalLayoutListener)
            delegate?.onEmojiPopupDismiss()
        }
    }

    val isShowing: Boolean
        get() = popupWindow.isShowing

    fun setDelegate(delegate: EmojiDelegate?) {
        this.delegate = delegate
    }

    /**
     * The keyboard is watched while the popup shows; it is measured once before showing.
     */
    fun toggle() {
        if (popupWindow.isShowing) {
            dismiss()
            return
        }
        // Runs the listener now so that isKeyboardOpen and keyboardHeight are current before
        // showAtBottom decides whether to lift the root view.
        onGlobalLayoutListener.onGlobalLayout()
        // Rebuilt on each opening so that emojis picked since the last one appear.
        recentGrid.init(clickListener, longClickListener, recentEmojis(), variantManager)
        showAtBottom()
        // The listener is added only after showing; the dismiss listener removes it.
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    private fun emojiClick(view: View, emoji: Emoji) {
        editText.input(emoji)
        variantManager.addVariant(emoji)
        // the grid cell takes the tone picked, for its next tap too
        if (emoji.base.hasVariants) (view.parent as? EmojiGridView)?.invalidateViews()
        // Recents are stored by base form and moved to the front without duplicates. For example,
        // recents [A, B, C] and a tap on a toned B give [B, A, C].
        val recent = listOf(emoji.base) + recentEmojis().filter { it != emoji.base }
        // Keeps at most MAX_RECENT entries, joined with '~' as recentEmojis expects when it splits
        // them.
        recentPreferences.edit().putString(RECENT_EMOJIS, recent.take(MAX_RECENT).joinToString("~") { it.unicode }).apply()
        // Closes the tone picker whether or not the tap came from it.
        variantPopup.dismiss()
        onEmojiClickListener?.onEmojiClick(view, emoji)
    }

    /**
     * Entries that findEmoji does not recognise in the installed set are dropped.
     */
    private fun recentEmojis(): Array<Emoji> = recentPreferences.getString(RECENT_EMOJIS, "")!!.split("~")
        .mapNotNull { EmojiManager.getInstance().findEmoji(it) }.toTypedArray()

    private fun showAtBottom() {
        val height = keyboardHeight
        // Uses the visible frame's width, or MATCH_PARENT when that width is 0.
        popupWindow.width = Utils.windowVisibleDisplayFrame(activity).right.takeIf { it > 0 } ?: ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.height = height
        // Without the soft keyboard the content is lifted so the input stays above the popup.
        if (!isKeyboardOpen) {
            liftedPadding = height
            rootView.setPadding(rootView.paddingLeft, rootView.paddingTop, rootView.paddingRight, rootView.paddingBottom + height)
        }
        // Anchored to the bottom: for example, a 2400 px screen and a height of 700 put the top at
        // y = 1700.
        val point = Point(0, Utils.screenHeight(activity) - height)
        popupWindow.showAtLocation(rootView.rootView, Gravity.NO_GRAVITY, point.x, point.y)
        Utils.fixPopupLocation(popupWindow, point)
        delegate?.onEmojiPopupShown()
    }

    fun setPermissions(sendMedia: Boolean, sendGIFs: Boolean) {
        // Unchanged permissions return early, keeping the current adapter and page.
        if (this.sendMedia == sendMedia && this.sendGifs == sendGIFs) return
        this.sendMedia = sendMedia
        this.sendGifs = sendGIFs
        buildPages()
    }

    /**
     * Called from init and setPermissions. The GIF and gallery views are reused if they were built
     * before.
     */
    private fun buildPages() {
        pages.clear()
        pages.addAll(emojiPages)
        if (sendGifs) pages.add(Pair(gifPage ?: createGifPage(), R.drawable.ic_sticker))
        if (sendMedia) pages.add(Pair(galleryPage ?: createGalleryPage(), R.drawable.ic_photo_black_24dp))
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            // Each page view is its own key object, because instantiateItem returns the view
            // itself.
            override fun isViewFromObject(view: View, item: Any) = view == item
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Page views are reused across adapters and may still sit in the pager from the
                // previous one. They are therefore detached from any old parent before addView,
                // which throws for a view that already has a parent.
                val page = pages[position].first
                (page.parent as? ViewGroup)?.removeView(page)
                container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return page
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }

        // The tabs are rebuilt to match pages, and each tab captures its own index.
        tabsLyt.removeAllViews()
        pages.forEachIndexed { index, page ->
            val tab = ImageView(activity)
            tab.setImageResource(page.second)
            tab.setPadding(Theme.dp(8f), Theme.dp(8f), Theme.dp(8f), Theme.dp(8f))
            tab.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
            tab.setOnClickListener { pager.currentItem = index }
            tabsLyt.addView(tab, ViewUtils.linearParams(0, -1, 1f))
        }
        val backspace = ImageView(activity)
        backspace.setImageResource(R.drawable.emoji_backspace)
        backspace.setPadding(Theme.dp(8f), Theme.dp(8f), Theme.dp(8f), Theme.dp(8f))
        backspace.setColorFilter(Theme.getColor("key_greyColor"))
        backspace.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        backspace.setOnClickListener { editText.backspace() }
        // Backspace sits after all the page tabs, so selectTab, which stops at pages.size, never
        // tints it.
        tabsLyt.addView(backspace, ViewUtils.linearParams(0, -1, 1f))
        // Re-tints the tabs after the adapter change, because the pager may keep its current
        // index.
        selectTab(pager.currentItem)
    }

    private fun selectTab(position: Int) {
        for (i in 0 until pages.size) {
            (tabsLyt.getChildAt(i) as? ImageView)?.setColorFilter(
                Theme.getColor(if (i == position) "key_primaryColor" else "key_greyColor")
            )
        }
    }

    /**
     * Builds a scrolling strip with search, trending and feed emojis, a result grid, and, laid
     * over them, the tap-to-load text and a progress spinner. The views are stored in fields for
     * setGifs, the page-change listener and fixLayoutInternal.
     */
    private fun createGifPage(): View {
        val gifLyt = FrameLayout(activity)
        val contentLyt = LinearLayout(activity)
        contentLyt.orientation = LinearLayout.VERTICAL
        gifLyt.addView(contentLyt, ViewUtils.frameMatchMatch())

        val emoticonsScroll = HorizontalScrollView(activity)
        emoticonsScroll.isHorizontalScrollBarEnabled = false
        contentLyt.addView(emoticonsScroll, ViewUtils.linearMatchWrap())
        val emoticonsLyt = LinearLayout(activity)
        emoticonsLyt.orientation = LinearLayout.HORIZONTAL
        emoticonsScroll.addView(emoticonsLyt, ViewUtils.scrollMatchWrap())

        val search = ImageView(activity)
        search.setImageResource(R.drawable.ic_search)
        search.setPadding(Theme.dp(3f), 0, Theme.dp(3f), 0)
        search.setColorFilter(Theme.getColor("key_greyColor"))
        // Search is left entirely to the host.
        search.setOnClickListener { delegate?.onGifSearch() }
        emoticonsLyt.addView(search, ViewUtils.linearParams(40, 40))

        val trending = ImageView(activity)
        trending.setImageResource(R.drawable.ic_trending)
        trending.setPadding(Theme.dp(3f), 0, Theme.dp(3f), 0)
        trending.setColorFilter(Theme.getColor("key_greyColor"))
        // Trending reloads only when an emoji feed is shown.
        trending.setOnClickListener { if (emojiGif != null) loadGifs(null) }
        emoticonsLyt.addView(trending, ViewUtils.linearParams(40, 40))

        for (emoji in ChatConstants.gifEmojies) {
            val emojiTv = EmojiTextView(activity)
            emojiTv.emojiSize = Theme.dp(24f)
            emojiTv.text = emoji
            emojiTv.gravity = Gravity.CENTER
            emojiTv.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
            // Picking the emoji whose feed is already shown does nothing.
            emojiTv.setOnClickListener { if (emoji != emojiGif) loadGifs(emoji) }
            emoticonsLyt.addView(emojiTv, ViewUtils.linearParams(40, 40))
        }

        val gifRv = RecyclerView(activity)
        contentLyt.addView(gifRv, ViewUtils.linearParams(-1, 0, 1f))
        // Uses the span count current at creation; fixLayoutInternal updates it later.
        val grid = GridLayoutManager(activity, columnsCount, RecyclerView.VERTICAL, false)
        gifRv.layoutManager = grid
        val adapter = GifAdapter(activity, gifs)
        adapter.setListener(object : GifAdapter.GifListener {
            // Called by the adapter when it wants more results. With no cursor, there is nothing
            // further to ask for.
            override fun nextGif() {
                if (nextGif != null) delegate?.onGifNext(emojiGif, nextGif)
            }

            override fun onGifClick(gif: TenorMedia) {
                delegate?.onGifClick(gif)
            }
        })
        gifRv.adapter = adapter

        val tv = TextView(activity)
        tv.setPadding(Theme.dp(30f), 0, Theme.dp(30f), 0)
        tv.visibility = View.GONE
        tv.gravity = Gravity.CENTER
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        tv.setTextColor(Theme.getColor("key_textContentColor"))
        tv.setText(R.string.tap_to_load_gifs)
        // Retries the current feed only when online; offline, the text stays visible.
        tv.setOnClickListener {
            if (ChatUiUtils.isInternetConnected(activity)) {
                tv.visibility = View.GONE
                gifProgress?.visibility = View.VISIBLE
                delegate?.onGifNext(emojiGif, nextGif)
            }
        }
        gifLyt.addView(tv, ViewUtils.frameNoDp(-1, -2, Gravity.CENTER))

        val progress = ProgressBar(activity)
        progress.visibility = View.GONE
        gifLyt.addView(progress, ViewUtils.frameNoDp(-2, -2, Gravity.CENTER))

        gifPage = gifLyt
        gifAdapter = adapter
        gifGrid = grid
        gifTv = tv
        gifProgress = progress
        return gifLyt
    }

    /**
     * Starts a new feed for this emoji, or the trending one for null.
     */
    private fun loadGifs(emoji: String?) {
        // Clears the results and the cursor before asking, so the first setGifs for the new feed
        // starts from an empty list.
        gifs.clear()
        nextGif = null
        emojiGif = emoji
        gifAdapter?.notifyDataSetChanged()
        gifProgress?.visibility = View.VISIBLE
        // A null cursor requests the first page.
        delegate?.onGifNext(emoji, null)
    }

    /**
     * Appends one page of results; next is the cursor the following page is asked with.
     */
    fun setGifs(results: Array<TenorObject>?, next: String?) {
        // The cursor is replaced even when results is null.
        nextGif = next
        results?.let { gifs.addAll(it) }
        gifAdapter?.notifyDataSetChanged()
        gifProgress?.visibility = View.GONE
        // An empty list brings back the tap-to-load text so the user can retry.
        gifTv?.visibility = if (gifs.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Gallery grid with an empty-state text laid over it. The adapter toggles that text through
     * showEmptyView, and tapping the text retries the load.
     */
    private fun createGalleryPage(): View {
        val galleryLyt = FrameLayout(activity)
        val emptyTv = TextView(activity)
        emptyTv.setPadding(Theme.dp(30f), 0, Theme.dp(30f), 0)
        emptyTv.gravity = Gravity.CENTER
        emptyTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        emptyTv.setTextColor(Theme.getColor("key_textContentColor"))
        emptyTv.setText(R.string.no_photos_found_click)
        emptyTv.setOnClickListener { loadPhotos() }

        val galleryRv = RecyclerView(activity)
        val adapter = PhotosRVAdapter(activity, object : PhotosRVAdapter.OnPhotoClick {
            override fun onClickPhoto(selectedPhotos: HashMap<Int, ChatImageUtils.PhotoEntry>) {
                delegate?.onPhotoClick(selectedPhotos)
            }

            override fun showEmptyView(showEmptyView: Boolean) {
                emptyTv.visibility = if (showEmptyView) View.VISIBLE else View.GONE
            }
        })
        val grid = GridLayoutManager(activity, columnsCount, RecyclerView.VERTICAL, false)
        galleryRv.layoutManager = grid
        galleryRv.adapter = adapter
        galleryLyt.addView(galleryRv, ViewUtils.frameMatchMatch())
        galleryLyt.addView(emptyTv, ViewUtils.frameNoDp(-1, -2, Gravity.CENTER))

        galleryPage = galleryLyt
        photoAdapter = adapter
        galleryGrid = grid
        // Loading starts as soon as the page is built.
        loadPhotos()
        return galleryLyt
    }

    /**
     * Albums arrive through photosLoaded once loaded under id 343; a missing storage permission is
     * asked for with code 66.
     */
    private fun loadPhotos() {
        val allowed = if (fragment != null) AppPermissionUtils.checkReadExternalStorage(fragment, 66)
        else AppPermissionUtils.checkReadExternalStorage(activity, 66)
        // Nothing loads when the check returns false; tapping the empty text calls loadPhotos
        // again.
        if (allowed) ChatImageUtils.loadGalleryPhotosAlbums(343)
    }

    /**
     * Receives the result of the load started in loadPhotos and passes it to the gallery adapter,
     * if the page has been built.
     */
    fun photosLoaded(albumEntry: ChatImageUtils.AlbumEntry) {
        photoAdapter?.setPhotosLoaded(albumEntry)
    }

    fun resetSelection() {
        photoAdapter?.setSelectionReset()
    }

    /**
     * Five columns on tablets and in landscape, three otherwise. With resume the popup closes.
     */
    fun fixLayoutInternal(resume: Boolean) {
        if (resume) dismiss()
        val landscape = activity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // A phone in portrait gets 3 columns; the same phone turned to landscape gets 5.
        columnsCount = if (ChatUiUtils.isTablet || landscape) 5 else 3
        galleryGrid?.spanCount = columnsCount
        gifGrid?.spanCount = columnsCount
        photoAdapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Preferences key under which the '~'-joined recent list is stored.
         */
        private const val RECENT_EMOJIS = "recent-emojis"
        private const val MAX_RECENT = 40
    }
}
