/*
 * Shows one channel's media of a single kind (images and videos, voice messages, contacts or
 * files, chosen by the `type` argument) as a grid or list grouped under date headers. onCreate
 * reads the channel id and type from the arguments that newInstance builds. onCreateView then
 * builds the views, picks the message types, empty-state animation and column count for that kind,
 * and subscribes to the channel's media. Each result refills the shared `messages` list, which
 * setData wraps in ChatMediaAdapter inside a SectionedGridRVAdapter. Taps go through the adapter's
 * listener, and every subscription lives in `bag` until onDestroy.
 */
package nexus.chatui.chatmedia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.TextDrawable
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chat.getChatKit
import nexus.chat.models.MessageObject
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.adapters.SectionedGridRVAdapter
import nexus.chatui.adapters.interfaces.OnItemClickListener
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.helpers.OpenFragmentActivity
import nexus.chatui.helpers.PhotoViewerFragment
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.Dates
import nexus.chatui.utils.GlideApp
import nexus.chatui.utils.GlideBlurTransformation
import nexus.chatui.utils.PhoneNumUtils
import nexus.chatui.widgets.rows.RowChatMedia
import nexus.chatui.widgets.rows.RowFileItem
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicMessage

/**
 * The int `type` drives behaviour throughout: 2 is images and videos, 5 voice messages, 7 contacts
 * and 9 files. Any other value keeps the empty type list and the default animation and text set in
 * onCreateView.
 */
class MediaFragment : BaseFragment() {
    private var mRecyclerView: RecyclerView? = null
    private var mediaAdapter: ChatMediaAdapter? = null
    private var localChannelId: String = ""
    private var currentType: Int = 0
    /**
     * Span count for the grid. It starts at 3 for images and videos, is set to 1 in onCreateView
     * for the list kinds, and is switched between 3 and 5 by fixLayoutInternal. It must be final
     * before the GridLayoutManager is created at the end of onCreateView.
     */
    private var columnsCount = 3
    private lateinit var emptyLyt: LinearLayout
    /**
     * Backing list for ChatMediaAdapter, which indexes it directly. setData also derives the date
     * sections from it, so it is only ever replaced as a whole, inside the media subscription.
     */
    private val messages = ArrayList<MessageObject>()
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Holds the media subscription and the per-row owner lookups for voice messages; onDestroy
     * clears it, which disposes whatever is still running.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values come from newInstance. A missing type falls back to 2, the images-and-videos
        // view.
        localChannelId = arguments?.getString("localChannelId") ?: ""
        currentType = arguments?.getInt("type", 2) ?: 2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The empty-state layout is added before the RecyclerView, so the list draws over it; the
        // empty layout is made visible only when nothing is loaded.
        val root = FrameLayout(requireContext())
        root.layoutParams = ViewUtils.frameMatchMatch()
        root.setBackgroundColor(theme.getColor("key_mainBackground"))

        emptyLyt = LinearLayout(requireContext())
        emptyLyt.orientation = LinearLayout.VERTICAL
        emptyLyt.gravity = Gravity.CENTER
        emptyLyt.visibility = View.GONE
        root.addView(emptyLyt, ViewUtils.frameMatchWrap(Gravity.CENTER))

        val lottieImg = LottieAnimationView(requireContext())
        emptyLyt.addView(lottieImg, ViewUtils.linearParams(190, 190))
        // Tapping the animation starts it again, and the infinite repeat count below keeps it
        // looping once it starts.
        lottieImg.setDebounceClickListener {
            lottieImg.playAnimation()
        }
        lottieImg.repeatCount = LottieDrawable.INFINITE

        val emptyTv = TextView(context)
        emptyLyt.addView(emptyTv, ViewUtils.linearMatchWrap())
        emptyTv.setTypeface(Theme.font_2)
        emptyTv.gravity = Gravity.CENTER_HORIZONTAL
        emptyTv.setPadding(0, 0, 0, Theme.dp(20f))
        emptyTv.textSize = 16f
        emptyTv.setTextColor(theme.getColor("key_greyColor"))

        mRecyclerView = RecyclerView(requireContext())
        root.addView(mRecyclerView, ViewUtils.frameMatchMatch())

        // These defaults apply only when the type matches none of the branches below. Each branch
        // sets the animation and empty text, and the list kinds also drop to a single column.
        var lottieId = 1
        var falseTxt = R.string.media
        var types: Array<Int> = arrayOf()
        when (currentType) {
            // images and videos
            2 -> {
                lottieId = R.raw.no_medias
                falseTxt = R.string.no_media
                types = arrayOf(PublicMessage.MessageType.IMAGE, PublicMessage.MessageType.VIDEO)
            }

            // audio
            5 -> {
                lottieId = R.raw.no_media_audio
                falseTxt = R.string.no_audio
                columnsCount = 1
                types = arrayOf(PublicMessage.MessageType.VOICE)
            }

            // contacts
            7 -> {
                lottieId = R.raw.no_media_contacts
                falseTxt = R.string.no_contacts
                columnsCount = 1

                types = arrayOf(PublicMessage.MessageType.CONTACT)
                val spaceItemDecoration = SpaceItemDecoration(Theme.dp(73f))
                mRecyclerView?.addItemDecoration(spaceItemDecoration)
            }

            // files
            9 -> {
                lottieId = R.raw.no_media_files
                falseTxt = R.string.no_files
                columnsCount = 1
                types = arrayOf(PublicMessage.MessageType.FILE)
            }
        }

        emptyTv.setText(falseTxt)
        lottieImg.setAnimation(lottieId)

        // The subscription is kept in `bag`, so onDestroy stops it. Each emitted list rebuilds the
        // adapter through setData. An empty list or an error shows the empty state and loops the
        // animation.
        bag.add(
            getChatKit(NCPCore.getInstance()).message
                .getChannelMedia(localChannelId, types, 500)
                .subscribe({
                    // Results replace any earlier load, so `messages` holds every item from this
                    // load and the adapter reads it directly.
                    messages.clear()
                    messages.addAll(it)
                    if (it.size == 0) {
                        emptyLyt.visibility = View.VISIBLE
                        lottieImg.playAnimation()
                    } else {
                        setData()
                        emptyLyt.visibility = View.GONE
                        lottieImg.pauseAnimation()
                    }
                }, {
                    emptyLyt.visibility = View.VISIBLE
                    lottieImg.playAnimation()
                })
        )

        // Must stay after the when block, because columnsCount only takes its per-type value
        // there.
        layoutManager = GridLayoutManager(context, columnsCount)
        mRecyclerView?.layoutManager = layoutManager
        return root
    }

    /**
     * Builds a fresh ChatMediaAdapter over `messages`, wires the click behaviour for the current
     * type, computes date headers and installs the sectioned wrapper as the RecyclerView's
     * adapter. Headers come from runs of equal formatted dates, so messages sharing a date must
     * sit next to each other to get a single header. mRecyclerView must already exist, so this can
     * only run after onCreateView.
     */
    private fun setData() {
        mediaAdapter = ChatMediaAdapter()
        mediaAdapter?.setListener { item, _, _ ->
            when (currentType) {
                // Opens the photo viewer scoped to this channel, starting at the tapped message.
                // An item with neither a local nor a server URL ignores the tap, and a failure to
                // open is printed and swallowed.
                2 -> if (item.localUrl != null || item.serverUrl != null) {
                    try {
                        OpenFragmentActivity.getInstance(
                            requireActivity(),
                            "PhotoViewerFragment",
                            PhotoViewerFragment.getBundle(
                                action = PhotoViewerFragment.Action.CHANNEL_MESSAGES,
                                actionId = localChannelId,
                                localMessageId = item.id
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // An item stored only on the server asks for a manual download, and only while the
                // device reports an internet connection. Otherwise the tap does nothing.
                4 -> if (item.localUrl == null && item.serverUrl != null) {
                    if (ChatUiUtils.isInternetConnected(requireContext())) {
                        getChatKit(NCPCore.getInstance()).message
                            .autoDownloadMedia(item, checkLink = false, isManually = true)
                    }
                }

                // A file already stored locally opens in a viewer. A file only on the server is
                // downloaded instead, under the same connection check, and a file with neither URL
                // ignores the tap.
                9 -> if (item.localUrl != null) {
                    try {
                        ChatUiUtils.openForView(File(item.localUrl!!), activity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (item.localUrl == null && item.serverUrl != null) {
                    if (ChatUiUtils.isInternetConnected(requireContext())) {
                        getChatKit(NCPCore.getInstance()).message
                            .autoDownloadMedia(item, checkLink = false, isManually = true)
                    }
                }

                7 -> {
                    // A contact message without contact data ignores the tap.
                    val contact = item.mediaObject?.contact ?: return@setListener
                    val phoneNumber = contact.phoneNumber

                    val menuItems = arrayListOf<SelectMenuItem>()
                    // showInfo decides whether Info is the first menu entry. The same flag is
                    // passed on, so the tapped index can be mapped back to its action.
                    val showInfo = contact.accountId != null
                    if (showInfo) {
                        menuItems.add(
                            SelectMenuItem(
                                getString(R.string.info),
                                R.drawable.ic_info_black_24dp
                            )
                        )
                    }
                    menuItems.add(
                        SelectMenuItem(
                            getString(R.string.copy_number),
                            R.drawable.ic_content_copy_black_24dp
                        )
                    )
                    menuItems.add(
                        SelectMenuItem(
                            getString(R.string.call_to_gsm),
                            R.drawable.ic_call_black_24dp
                        )
                    )
                    // The sheet title falls back to the raw phone number when the contact has no
                    // full name.
                    SelectMenuSheet(
                        activity = this.requireActivity(),
                        title = if (TextUtils.isEmpty(contact.getFullName())) phoneNumber else contact.getFullName(),
                        items = menuItems
                    ).showDialog {
                        onContactMenuItem(showInfo, contact, phoneNumber, it)
                    }
                }
            }
        }

        // Adds one section per run of equal formatted dates, storing the index of the run's first
        // message and its label. For example, dates A, A, B, A give sections at 0 (A), 2 (B) and 3
        // (A).
        var time_start = ""
        val sections = ArrayList<SectionedGridRVAdapter.Section>()

        var i = 0
        val size = messages.size
        while (i < size) {
            if (Dates.formatChatActionDate(messages[i].createdAt) != time_start) {
                time_start = Dates.formatChatActionDate(messages[i].createdAt)
                sections.add(SectionedGridRVAdapter.Section(i, time_start))
            }
            i++
        }

        // The RecyclerView gets this wrapper rather than mediaAdapter itself, while
        // ChatMediaAdapter reads `messages` directly by the position it is given.
        val mSectionedAdapter = SectionedGridRVAdapter(context, mRecyclerView!!, mediaAdapter)
        mSectionedAdapter.setSections(sections.toTypedArray())
        mRecyclerView?.adapter = mSectionedAdapter
    }

    /**
     * Inner adapter that reads the fragment's `messages`, `currentType` and `bag` directly, so it
     * keeps no data of its own. Every setData call creates a new instance, and both row creation
     * and binding switch on currentType.
     */
    inner class ChatMediaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var listener: OnItemClickListener<MessageObject>? = null
        /**
         * Colour source for file icons: a colour looked up by extension, or a random one when
         * there is no usable name or extension.
         */
        private val generator = TextDrawable.ColorGenerator.MATERIAL

        fun setListener(listener: OnItemClickListener<MessageObject>?) {
            this.listener = listener
        }

        override fun getItemCount(): Int {
            return messages.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Images and videos, and any type outside 5, 7 and 9, use the media tile. Voice
            // messages, contacts and files share the file row layout, whose content is set per
            // type in onBindViewHolder.
            val holder: RecyclerView.ViewHolder = if (currentType != 9 && currentType != 7 && currentType != 5) {
                MediaViewHolder(RowChatMedia(context!!))
            } else {
                MediaViewHolder(RowFileItem(context!!))
            }
            return holder
        }

        /**
         * Binding follows currentType rather than the message type. The one exception is type 2,
         * which checks IMAGE against anything else to decide on the video badge. The click
         * listener captures this bind's `msg` and reads the holder's position only when clicked.
         */
        override fun onBindViewHolder(vholder: RecyclerView.ViewHolder, position: Int) {
            val msg = messages[position]
            val media = msg.mediaObject
            val holder = vholder as MediaViewHolder
            if (currentType == 2) {
                val row = holder.itemView as RowChatMedia
                if (msg.type == PublicMessage.MessageType.IMAGE) {
                    row.isVideo.visibility = View.GONE
                    // A blurred, centre-cropped local thumbnail shows while the full image loads.
                    // With no thumbnail, null is passed and only the grey placeholder appears.
                    var thumbnailRequest: RequestBuilder<Bitmap>? = null

                    if (msg.localThumbUrl != null) {
                        thumbnailRequest =
                            GlideApp.with(requireContext()).asBitmap().load(msg.localThumbUrl)
                                .transform(
                                    MultiTransformation(
                                        CenterCrop(),
                                        GlideBlurTransformation(Theme.dp(12f), 1)
                                    )
                                )
                    }

                    GlideApp.with(requireContext()).asBitmap().load(msg.localUrl)
                        .thumbnail(thumbnailRequest)
                        .centerCrop()
                        .placeholder(ColorDrawable(Color.GRAY))
                        .transition(BitmapTransitionOptions.withCrossFade(200))
                        .into(row.imageItem)
                } else {
                    // In this view every non-image item is treated as a video: the badge is shown
                    // and the bitmap from msg.localUrl loads without a crop or a thumbnail
                    // request.
                    row.isVideo.visibility = View.VISIBLE
                    GlideApp.with(requireContext()).asBitmap().load(msg.localUrl)
                        .transition(BitmapTransitionOptions.withCrossFade(200))
                        .placeholder(ColorDrawable(Color.GRAY))
                        .into(row.imageItem)
                }
            } else if (currentType == 9) {
                val row = holder.itemView as RowFileItem
                if (media != null && media.file != null) {
                    val file = media.file!!

                    // The extension is the text after the last dot, so "report.final.png" gives
                    // "png". Only lower-case jpg, jpeg, png or webp at or below IMAGE_FILE_SIZE
                    // gets a real preview, and "PNG" falls to the tinted icon. file.size must be
                    // non-null here.
                    val fileName: String? = file.fileName
                    if (fileName != null && fileName.isNotEmpty()) {
                        val i = fileName.lastIndexOf('.')
                        val ext = if (i == -1) "" else fileName.substring(i + 1)
                        if (ext.isNotEmpty()) {
                            if ((ext == "jpg" || ext == "jpeg" || ext == "png" || ext == "webp")
                                && file.size!! <= IMAGE_FILE_SIZE
                            ) {
                                GlideApp.with(requireActivity())
                                    .asBitmap()
                                    .placeholder(R.drawable.ic_file)
                                    .load(msg.localThumbUrl ?: msg.localUrl)
                                    .into(row.thumbImage)

                                // The tint and extension label are reset because a recycled row
                                // may still carry them from a non-image file.
                                row.thumbImage.colorFilter = null
                                row.extensionTv.visibility = View.GONE
                            } else {
                                // Any other extension gets the generic icon, multiplied by the
                                // colour looked up for that extension, with the extension shown as
                                // a label.
                                var color: Int

                                color = generator.getColor(ext)
                                row.thumbImage.setImageResource(R.drawable.ic_file)
                                row.thumbImage.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
                                row.extensionTv.text = ext
                                row.extensionTv.visibility = View.VISIBLE
                            }
                        } else {
                            // A name with no dot or ending in a dot, such as "notes.", has an
                            // empty extension. It gets a random tint and an empty label.
                            var color: Int = generator.getRandomColor()

                            row.thumbImage.setImageResource(R.drawable.ic_file)
                            row.thumbImage.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
                            row.extensionTv.text = ext
                            row.extensionTv.visibility = View.VISIBLE
                        }
                    } else {
                        // A missing or empty file name gets the generic icon with a random tint.
                        row.thumbImage.setImageResource(R.drawable.ic_file)
                        val color = generator.getRandomColor()
                        row.thumbImage.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
                    }

                    row.nameTv.text = file.fileName
                    // file.size is required here, including for names that never reached the size
                    // check above.
                    row.sizeTv.text = ChatUiUtils.formatFileSize(file.size!!.toLong())
                }
            } else if (currentType == 5) {
                val row = holder.itemView as RowFileItem
                if (media != null) {
                    // Voice rows show a play icon on a grey circle and the message time in the
                    // size slot. The owner lookup below fills in the name.
                    row.thumbImage.setImageResource(R.drawable.ic_play)
                    row.thumbImage.background = ViewUtils.getCircle(theme.getColor("key_greyColor"))
                    row.extensionTv.visibility = View.GONE
                    row.sizeTv.text = Dates.getChatDetailsTime(msg.createdAt)

                    // One owner lookup runs per bind. The row's earlier lookup is disposed first,
                    // and the current one is held in `bag` until rebind, recycle or onDestroy.
                    holder.ownerLookup?.let { bag.remove(it) }
                    // On failure the name is set to an empty string, so a reused row does not keep
                    // the previous owner's name.
                    val lookup = getAccount(NCPCore.getInstance())
                        .getAccount(msg.ownerId)
                        .subscribe(
                            { account -> row.nameTv.text = account.displayName },
                            { row.nameTv.text = "" }
                        )
                    holder.ownerLookup = lookup
                    bag.add(lookup)
                }
            } else if (currentType == 7) {
                val contact = media!!.contact!!
                val row = holder.itemView as RowFileItem

                // The profile icon is tinted with the primary colour and centred. When the contact
                // has no full name, the formatted number fills both text lines.
                row.thumbImage.setImageResource(R.drawable.ic_profile)
                row.thumbImage.setColorFilter(theme.getColor("key_primaryColor"))
                row.thumbImage.scaleType = ImageView.ScaleType.CENTER
                row.sizeTv.textSize = 16f
                row.sizeTv.text = PhoneNumUtils.getNumberToDisplay(contact.phoneNumber)
                if (TextUtils.isEmpty(contact.getFullName())) {
                    row.nameTv.text = PhoneNumUtils.getNumberToDisplay(contact.phoneNumber)
                } else {
                    row.nameTv.text = contact.getFullName()
                }
            }

            // The position is read at click time, and -1 means the holder has no adapter position
            // any more, so the click is dropped.
            holder.itemView.setOnClickListener {
                if (holder.absoluteAdapterPosition != -1) {
                    listener?.onItemClick(msg, holder.absoluteAdapterPosition, null)
                }
            }
        }

        /**
         * Pending Glide loads are cancelled so a recycled view does not show an image from its
         * earlier item. Audio rows load no images; their pending owner lookup is disposed instead.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            if (currentType == 2) {
                GlideApp.with(requireContext()).clear((holder.itemView as RowChatMedia).imageItem)
            } else if (currentType == 9 || currentType == 7) {
                GlideApp.with(requireContext()).clear((holder.itemView as RowFileItem).thumbImage)
            } else if (currentType == 5) {
                val mediaHolder = holder as MediaViewHolder
                mediaHolder.ownerLookup?.let { bag.remove(it) }
                mediaHolder.ownerLookup = null
            }
        }

        /**
         * ownerLookup lets a rebind or a recycle find and dispose the voice-row lookup started for
         * this holder. Only voice rows ever set it.
         */
        inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ownerLookup: Disposable? = null
        }
    }

    /**
     * Rebinds every row from `messages` when the fragment returns to the foreground. Before
     * setData has run, mediaAdapter is null and this does nothing.
     */
    override fun onResume() {
        super.onResume()
        mediaAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // clear disposes everything in `bag`, including the media load and any pending owner
        // lookups, so none of them touches views after the fragment is gone.
        bag.clear()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The new span count is computed on the next pre-draw, once the views reflect the new
        // configuration.
        fixLayout()
    }

    /**
     * Defers fixLayoutInternal to the next pre-draw pass and removes the listener after one call,
     * so the work runs once per configuration change. Returning true lets that frame draw. The
     * view must already exist because of the `!!`.
     */
    private fun fixLayout() {
        mRecyclerView!!.viewTreeObserver?.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    fixLayoutInternal()
                    mRecyclerView?.viewTreeObserver?.removeOnPreDrawListener(this)
                    return true
                }
            }
        )
    }

    /**
     * Only the images-and-videos grid changes its column count. Tablets always use 5 columns, and
     * phones use 5 at rotation 90 or 270 and 3 otherwise. The first visible item is then scrolled
     * back into view so the place is kept after the span change.
     */
    private fun fixLayoutInternal() {
        if (currentType != 2) {
            return
        }

        val display =
            (requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val rotation = display.rotation

        columnsCount = if (ChatUiUtils.isTablet) {
            5
        } else {
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                5
            } else {
                3
            }
        }

        layoutManager.spanCount = columnsCount
        mediaAdapter?.notifyDataSetChanged()
        val position = layoutManager.findFirstVisibleItemPosition()
        layoutManager.scrollToPosition(position)
    }

    /**
     * Maps the index tapped in the contact sheet to an action. The sheet lists Info, Copy and Call
     * when showInfo is true, and only Copy and Call otherwise, so the later entries shift by one.
     * For example, with showInfo false, index 0 copies and index 1 calls; with showInfo true,
     * index 2 calls.
     */
    private fun onContactMenuItem(
        showInfo: Boolean,
        contact: PublicMessage.MessageMedia.MediaContact,
        phoneNumber: String,
        it: Int
    ) {
        when (it) {
            0 -> {
                if (showInfo) {
                    if (contact.accountId != null) {
                        OpenFragmentActivity.getInstance(
                            requireActivity(), ContactDetailsFragment.TAG,
                            ContactDetailsFragment.getBundle(accountId = contact.accountId!!)
                        )
                    }
                } else {
                    copy(phoneNumber)
                }
            }

            1 -> {
                if (showInfo) {
                    copy(phoneNumber)
                } else {
                    callOverPhone(phoneNumber)
                }
            }

            2 -> callOverPhone(phoneNumber)
        }
    }

    /** Calls the number over the phone network. */
    private fun callOverPhone(phoneNumber: String) {
        val delegate = ChatUiController.delegate
        // Nothing happens when ChatUiController has no delegate. The call is created with type
        // peer2PSDN and the phone number as its target.
        delegate?.createCall(
            requireActivity(),
            PublicCall.CallType.peer2PSDN, false,
            null, phoneNumber, null,
            false
        )
    }

    private fun copy(phoneNumber: String) {
        try {
            // The number serves as both the clip label and its text. Any failure while getting the
            // clipboard or setting the clip is logged under TAG and otherwise ignored.
            val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(phoneNumber, phoneNumber)
            if (clip != null) {
                clipboard.setPrimaryClip(clip)
            }
        } catch (e: Exception) {
            Log.e(TAG, "copy: ", e)
        }
    }

    companion object {
        private const val TAG = "MediaFragment"
        /**
         * Preview size limit in bytes: 1024 * 1024 * 2 = 2,097,152. A file of exactly that size
         * still gets a preview, and one byte more does not.
         */
        private const val IMAGE_FILE_SIZE = 1024 * 1024 * 2

        /**
         * Puts the channel id and media type into the arguments that onCreate reads, so they
         * survive fragment recreation. A null id is read back as an empty string.
         */
        fun newInstance(localChannelId: String?, type: Int): MediaFragment {
            val fragment = MediaFragment()
            val bundle = Bundle()
            bundle.putString("localChannelId", localChannelId)
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
