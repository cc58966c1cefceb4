/*
 * Full-screen viewer that shows either one zoomable avatar image (channel, contact or account) or
 * a swipeable pager of media (a channel's media messages or a list of gallery paths), chosen by
 * the Action name stored in the fragment arguments. onCreateView builds every view in code, reads
 * the action, and then does one of two things: it loads one record through an Rx subscription and
 * draws it into avatarView via setAvatar, or it fills messages or galleryList and calls initPager.
 * For the pager, MediaAdapter builds an ExoPlayer page for video items and a Glide-loaded
 * ZoomImageView page for images. A standalone MaterialToolbar is shown and hidden by
 * toggleActionBar in response to taps, page changes and player controller visibility. Its menu
 * items share, save or forward the current message's local file, and forwarding returns through
 * onActivityResult; subscriptions collect in bag and players are released in destroyItem and
 * onDestroy.
 */
package nexus.chatui.helpers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.Nullable
import androidx.core.content.ContextCompat
import androidx.transition.TransitionInflater
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.appbar.MaterialToolbar

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.util.ArrayList
import java.util.Locale

import kotlin.jvm.JvmStatic

import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.RadialProgressView
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.ViewUtils.frameMatchMatch
import nexus.appui.utils.ViewUtils.frameMatchWrap
import nexus.appui.utils.ViewUtils.frameParams
import nexus.appui.utils.ViewUtils.frameWrapWrap
import nexus.appui.utils.ViewUtils.getCircle
import nexus.appui.utils.ViewUtils.getMenuIcon
import nexus.appui.utils.ViewUtils.isInternetConnected
import nexus.appui.utils.setDebounceClickListener
import nexus.chat.ChannelController
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils.isCoreConnected
import nexus.chatui.utils.ChatUiUtils.toast
import nexus.chatui.utils.GlideApp
import nexus.chatui.utils.GlideBlurTransformation
import nexus.chatui.utils.GlideRequest
import nexus.chatui.utils.PhotoUtils
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.gallery.ZoomImageView
import nexus.chatui.widgets.gallery.ZoomViewPager
import nexus.contact.getContactKit
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

class PhotoViewerFragment : BaseFragment() {


    /**
     * A pager adapter that shows each item as a [com.google.android.exoplayer2.ui.PlayerView]
     * Or an [ImageView]
     */
    inner class MediaAdapter : PagerAdapter() {
        /**
         * Builds the page for the given position, or a "file not found" text when there is no file path
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // filePath stays null only when no source applies to this page, which leads to the
            // not-found text below; any non-null value, even for a message whose file exists only
            // on the server, takes the media branch while a spinner or download button marks that
            // the file is not local yet.
            var filePath: String? = null
            // Every view on the page is built from the context returned by ChatUiController, and
            // this lookup runs before the try block, so a null context throws out of
            // instantiateItem instead of being logged below.
            val ctx = ChatUiController.getAppContext()!!

            // The frame is the page object handed back to the pager; isViewFromObject compares
            // against it, and destroyItem and onDestroy expect it to be a FrameLayout whose first
            // child is the PlayerView on video pages.
            val frame = FrameLayout(ctx)
            // The spinner and download button both start hidden, and the branches below reveal at
            // most one of them for a given page.
            val progress = RadialProgressView(ctx)
            val btnDownload = ImageView(ctx)
            progress.setProgressColor(Color.WHITE)
            progress.visibility = View.GONE
            btnDownload.visibility = View.GONE
            btnDownload.setImageResource(R.drawable.ic_load_button)
            btnDownload.scaleType = ImageView.ScaleType.FIT_CENTER
            val outValue = TypedValue()
            // Resolving selectableItemBackground from the theme gives the download button the
            // platform's standard pressed-state background.
            ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            btnDownload.setBackgroundResource(outValue.resourceId)

            // The position captured here is the one this page was built for, not the pager's
            // current item, so tapping a neighbour page's button downloads that neighbour.
            btnDownload.setOnClickListener {
                btnDownload.setVisibility(View.GONE)
                progress.visibility = View.VISIBLE
                downloadImage(position)
            }
            var message: MessageObject? = null
            try {
                // For message pages, an existing local file wins; otherwise a server URL leads to
                // a download button for video pages or a spinner for image pages, because
                // onPageSelected auto-downloads only image pages.
                if (currentAction === Action.CHANNEL_MESSAGES) {
                    val msg: MessageObject = messages.get(position)
                    message = msg
                    if (msg.localUrl != null && File(msg.localUrl!!).exists()) {
                        filePath = msg.localUrl
                    } else if (msg.serverUrl != null) {
                        if (isVideo(position)) btnDownload.setVisibility(
                            View.VISIBLE
                        ) else {
                            // Positions held in deleteList get the download button instead of the
                            // spinner; onPageSelected also skips auto-download for them, so both
                            // places must agree on what the list means.
                            if (deleteList.size > 0) {
                                if (!deleteList.contains(position)) progress.visibility =
                                    View.VISIBLE else btnDownload.setVisibility(View.VISIBLE)
                            } else progress.visibility = View.VISIBLE
                        }
                        filePath = ""
                    }
                } else if (currentAction === Action.GALLERY_IMAGE) filePath = galleryList!![position]
                if (filePath != null) {
                    // isVideo picks between a player page and an image page; for gallery items it
                    // checks the path, for messages the message type.
                    if (isVideo(position)) {
                        var isGlif = false
                        // isGlif is true only for GIF messages, which reach this branch only when
                        // isVideo finds neither an external GIF URL nor a file id on the media.
                        if (message != null) isGlif = message.type == PublicMessage.MessageType.GIF
                        val playerView = PlayerView(ctx)
                        // Each video page gets its own SimpleExoPlayer with an adaptive track
                        // selector and default load control; destroyItem releases it when the page
                        // leaves the pager, and onDestroy releases any still attached.
                        val trackSelector: TrackSelector = DefaultTrackSelector(
                            requireActivity(),
                            AdaptiveTrackSelection.Factory()
                        )
                        val loadControl: LoadControl = DefaultLoadControl()

                        val player: SimpleExoPlayer =
                            SimpleExoPlayer.Builder(requireActivity())
                                .setTrackSelector(trackSelector)
                                .setLoadControl(loadControl)
                                .build()

                        // Only VIDEO messages get playback controls; GIF messages and gallery
                        // videos, where message is null so message?.type is null, get a bare
                        // player with no controller.
                        if (message?.type == PublicMessage.MessageType.VIDEO) {
                            playerView.controllerHideOnTouch = true
                            playerView.useController = true
                            playerView.showController()
                        } else {
                            playerView.controllerHideOnTouch = false
                            playerView.useController = false
                            playerView.hideController()
                        }
                        playerView.requestFocus()

                        playerView.player = player as Player
                        // Controller visibility drives the toolbar, so on video pages the playback
                        // controls and the toolbar appear and disappear together.
                        playerView.setControllerVisibilityListener { visibility: Int ->
                            if (visibility == View.VISIBLE) toggleActionBar(true) else toggleActionBar(
                                false
                            )
                        }

                        // The listener receives both this fragment and this page's player.
                        player.addListener(playerStateListener(this@PhotoViewerFragment, player))
                        val mediaItem = MediaItem.Builder().setUri(Uri.parse(filePath)).build()
                        player.addMediaItem(mediaItem)
                        // GIF pages start on their own and loop with REPEAT_MODE_ONE; other videos
                        // are prepared but wait for the user and play once.
                        player.prepare()
                        player.playWhenReady = isGlif
                        player.repeatMode =
                            if (isGlif) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                        // Added first, the PlayerView becomes child 0 of the frame, which the
                        // casts in destroyItem and onDestroy rely on.
                        frame.addView(playerView, frameMatchMatch())
                    } else {
                        val imageView = ZoomImageView(ctx)
                        // Tapping an image page flips the toolbar between shown and hidden.
                        imageView.setOnClickListener { v: View? ->
                            toggleActionBar(
                                !isActionBarVisible
                            )
                        }

                        // blurred local thumbnail shown while the full image loads
                        var thumbnail: RequestBuilder<Drawable>? = null
                        // A blurred thumbnail is requested only for message pages that carry a
                        // local thumbnail path; gallery pages load with no thumbnail request.
                        if (currentAction === Action.CHANNEL_MESSAGES && (messages[position]!!.localThumbUrl != null)) thumbnail =
                            GlideApp.with(ChatUiController.getAppContext())
                                .asDrawable()
                                .load(messages[position]!!.localThumbUrl)
                                .transform(GlideBlurTransformation(dp(12f), 1))

                        // Glide shows a black placeholder, then the thumbnail if any, then
                        // cross-fades over 150 ms into the full file; using the application
                        // context ties the request to the application's lifetime rather than this
                        // fragment's.
                        Glide.with(ctx)
                            .load(filePath)
                            .thumbnail(thumbnail)
                            .transition(withCrossFade(150))
                            .placeholder(ColorDrawable(Color.BLACK))
                            .into(imageView)
                        frame.addView(imageView, frameMatchMatch())
                    }
                } else {
                    // This text is used when no path applies, for example a message with neither
                    // an existing local file nor a server URL.
                    val tvNotFile = TextView(ctx)
                    tvNotFile.gravity = Gravity.CENTER_VERTICAL
                    tvNotFile.setTextColor(Color.WHITE)
                    tvNotFile.typeface = Theme.font
                    tvNotFile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    tvNotFile.setPadding(dp(2f), 0, dp(2f), 0)
                    tvNotFile.text = getString(R.string.file_not_found)
                    tvNotFile.setOnClickListener {
                        if (isActionBarVisible) toggleActionBar(false) else toggleActionBar(
                            true
                        )
                    }
                    frame.addView(tvNotFile, frameWrapWrap(Gravity.CENTER))
                }
                // The button and spinner are added after the media view, so they draw above it and
                // stay centred over the page.
                frame.addView(btnDownload, frameParams(60, 60, Gravity.CENTER))
                frame.addView(progress, frameWrapWrap(Gravity.CENTER))
            } catch (e: Exception) {
                // When building the page throws, the exception is only logged and the partly
                // filled frame is still added and returned below, so the pager receives a page for
                // every position.
                Log.e("TAG", "instantiateItem: " + e.message)
            }
            container.addView(frame, frameMatchMatch())
            return frame
        }

        override fun getCount(): Int {
            // The count follows the action; any action other than CHANNEL_MESSAGES reads
            // galleryList, which is why initPager is called only from the message and gallery
            // branches.
            return if (currentAction === Action.CHANNEL_MESSAGES) messages.size
            else galleryList!!.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            Log.d("TAG", "destroyItem: $position")
            // Only video pages own a player; the empty catch covers a video position whose frame
            // holds no PlayerView at index 0, so the view is still removed afterwards.
            if (isVideo(position)) {
                try {
                    val player = (obj as FrameLayout).getChildAt(0) as PlayerView
                    // Releasing and then clearing the player frees its decoders and stops the
                    // PlayerView from keeping a released player.
                    player.player?.release()
                    player.player = null
                } catch (e: Exception) {
                }
            }
            container.removeView(obj as View)
        }


        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getItemPosition(`object`: Any): Int {
            // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the pager destroys
            // and rebuilds every page instead of keeping existing ones.
            return -2
        }
    }

    /**
     * Centred not-found label for the single-image actions, shown when there is neither a URL to
     * draw nor a running download spinner.
     */
    private lateinit var tvNotFound: ChatTextView
    /**
     * Menu item ids handled in onOptionsItemSelected; the share item uses the separate id 555,
     * which the toolbar click listener handles itself.
     */
    private val MENU_ALL = 1


    private var messages = ArrayList<MessageObject>()
    private var adapter: MediaAdapter? = null
    /**
     * Holds ACCOUNT_IMAGE until onCreateView reads the argument; isVideo, getCount,
     * instantiateItem and onCreateOptionsMenu all branch on it.
     */
    private var currentAction = Action.ACCOUNT_IMAGE
    private val MENU_SAVE = 3
    private val MENU_FORWARD = 4


    private val MENU_SEND = 5
    /**
     * Request code passed to SelectContactActivity and matched in onActivityResult to route the
     * chosen chat to forwardFile.
     */
    private val SELECT_DIALOG_REQUEST = 111
    /**
     * The toolbar fade that is currently running; each toggle cancels and replaces it, and the
     * fade-out's end listener hides the toolbar only while it is still this value.
     */
    private var currentActionBarAnimation: AnimatorSet? = null

    private lateinit var mPager: ZoomViewPager
    /**
     * pausePlayer acts on currentPlayer only while isPlaying is true; onDestroy releases
     * currentPlayer apart from the players it finds on pages.
     */
    var currentPlayer: ExoPlayer? = null
    var isPlaying = false

    /**
     * Spinner shown while a channel logo or account image is being fetched; its visibility decides
     * whether the not-found label may appear.
     */
    lateinit var progressView: RadialProgressView

    /**
     * Zoomable view for the single-image actions; the pager is added after it, so pager pages draw
     * on top when both are visible.
     */
    private lateinit var avatarView: ZoomImageView
    private lateinit var sendBtn: ImageView

    /**
     * Set only for GALLERY_IMAGE; getCount, instantiateItem and isVideo dereference it with !!
     * whenever the action is not CHANNEL_MESSAGES.
     */
    @Nullable
    private var galleryList: ArrayList<String>? = null

    private var selectedList = ArrayList<String>()

    /**
     * Pager positions that get a download button instead of an automatic download; read by
     * instantiateItem and onPageSelected.
     */
    private val deleteList = ArrayList<Int>()

    /**
     * Set at the start of toggleActionBar, so it reflects the state being moved to, not the
     * toolbar's current alpha during a fade.
     */
    private var isActionBarVisible = false

    // String ID
    private var localChannelId: String? = null

    // ChannelObject
    private var channel: ChannelObject? = null

    // Account
    private var account: AccountObject? = null

    // this helps to keep track of rxjava disposables
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MessageListFragment", "onCreate")
        val transition = TransitionInflater.from(requireContext())
        // The slide_right transition plays as this fragment enters.
        enterTransition = transition.inflateTransition(R.transition.slide_right)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val window: Window = requireActivity().getWindow()
        // Swapping FLAG_LAYOUT_IN_SCREEN for FLAG_LAYOUT_NO_LIMITS lets the black content extend
        // under the system bars; onDetach puts both flags and the navigation bar colour back.
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.setNavigationBarColor(Color.BLACK)
    }

    override fun onDetach() {
        val window: Window = requireActivity().getWindow()
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        // The navigation bar colour returns to the theme's main background rather than to whatever
        // colour it had before onAttach.
        window.setNavigationBarColor(getTheme().getColor("key_mainBackground"))
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Views are added in drawing order: avatar, not-found label, pager, toolbar, spinner, send
        // button, so each one later in the list draws above the earlier ones.
        val layout = FrameLayout(requireContext())
        layout.setLayoutParams(frameMatchMatch())
        layout.setBackgroundColor(Color.BLACK)

        this.avatarView = ZoomImageView(requireContext())
        layout.addView(
            avatarView,
            frameMatchMatch()
        )
        avatarView.setVisibility(View.GONE)
        avatarView.setOnClickListener {
            val show = !isActionBarVisible
            toggleActionBar(show)
        }

        tvNotFound = ChatTextView(requireContext())
        layout.addView(
            tvNotFound,
            frameMatchWrap(Gravity.CENTER)
        )
        tvNotFound.setSingleLine(true)
        tvNotFound.setGravity(Gravity.CENTER)
        tvNotFound.setEllipsize(TextUtils.TruncateAt.MARQUEE)
        tvNotFound.setVisibility(View.GONE)
        tvNotFound.setTextColor(Color.WHITE)
        tvNotFound.setText(R.string.file_not_found)

        // A marquee repeat limit of -1 makes the label scroll without end when its text is too
        // long for one line.
        tvNotFound.setMarqueeRepeatLimit(-1)

        mPager = ZoomViewPager(requireContext())
        layout.addView(
            mPager,
            frameMatchMatch()
        )

        val toolbar = MaterialToolbar(requireContext())
        super.setToolbar(toolbar)
        super.getToolbar().setBackgroundColor(0x7f000000)
        super.getToolbar().setTitleTextColor(Color.WHITE)
        super.getToolbar().setSubtitleTextColor(Color.WHITE)
        // The toolbar starts hidden; toggleActionBar(true) at the end of setup shows it.
        super.getToolbar().setVisibility(View.GONE)
        super.getToolbar().setTitleTextAppearance(requireContext(), nexus.appui.R.style.BigTitleToolbar)
        super.getToolbar().setNavigationIcon(R.drawable.ic_arrow_back)

        var navigationIcon = super.getToolbar().getNavigationIcon()
        // The back arrow is tinted white so it shows against the dark toolbar.
        if (navigationIcon != null) navigationIcon.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.SRC_IN
        )
        val actionString = arguments?.getString(EXTRA_ACTION) ?: "UNKNOWN"
        // Action.valueOf throws IllegalArgumentException for a name outside the enum; a missing
        // argument becomes "UNKNOWN", which maps to UNKNOWN and closes the viewer further down.
        currentAction = Action.valueOf(actionString)
        // The toolbar is standalone, not the activity's action bar, so its menu is filled by
        // calling this directly, for the action shown. The call clears the menu first, so it comes
        // before the share item.
        onCreateOptionsMenu(super.getToolbar().getMenu())
        // The share item is added hidden and is shown only once channel media has loaded; later
        // onCreateOptionsMenu calls in the channel and contact branches clear the menu, which
        // removes this item for those actions.
        super.getToolbar().getMenu().add(0, 555, 0, getString(R.string.share))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.getToolbar().getMenu().findItem(555).setVisible(false)
        super.getToolbar().getMenu().findItem(555).icon =
            getMenuIcon(R.drawable.ic_share_black_24dp, requireContext())

        val tLp = frameMatchWrap()

        layout.addView(
            super.getToolbar(),
            tLp
        )
        // Back closes the host activity when it is an OpenFragmentActivity and otherwise pops this
        // fragment off the back stack, the same choice finish() makes.
        super.getToolbar().setNavigationOnClickListener { v: View? ->
            if (activity is OpenFragmentActivity) activity?.finish() else activity?.supportFragmentManager?.popBackStack()
        }
        super.getToolbar().setOnMenuItemClickListener { item: MenuItem ->
            if (item.itemId == 555) try {
                // The bounds check makes share do nothing for the single-image and gallery
                // actions, where messages stays empty.
                if (mPager.getCurrentItem() < messages.size) {
                    val msg: MessageObject = messages.get(mPager.getCurrentItem())
                    val path: String? = msg.localUrl
                    if (path != null) {
                        val file = File(path)
                        if (file.exists()) {
                            // a default policy lets the file:// uri be shared
                            val builder = StrictMode.VmPolicy.Builder()
                            // setVmPolicy replaces the VM policy for the whole process, and the
                            // replacement stays in place after this viewer closes.
                            StrictMode.setVmPolicy(builder.build())
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.putExtra(
                                Intent.EXTRA_STREAM,
                                (Uri.fromFile(file) as Parcelable?)
                            )
                            shareIntent.type = if (isVideo(mPager.getCurrentItem())) "video/*"
                            else "image/*"
                            startActivity(
                                Intent.createChooser(
                                    shareIntent,
                                    getString(R.string.share_file)
                                )
                            )
                        } else toast(requireActivity(), R.string.file_not_found)
                    } else {
                        // A message with no local path yet gets an info dialog rather than a share
                        // sheet.
                        ViewUtils.showDialog(
                            requireActivity(),
                            getString(R.string.view_info),
                            getString(R.string.file_not_load),
                            null
                        )
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } else onOptionsItemSelected(item)
            // Every menu click reports itself handled; all ids other than 555 go to
            // onOptionsItemSelected first.
            true
        }

        progressView = RadialProgressView(requireContext())
        layout.addView(
            progressView,
            frameWrapWrap(Gravity.CENTER)
        )
        // Shared spinner for single-image downloads; it starts hidden and loadChannelLogo or
        // loadAccountImage makes it visible.
        progressView.setProgressColor(Color.WHITE)
        progressView.setVisibility(View.GONE)

        sendBtn = ImageView(requireContext())
        sendBtn.setBackground(getCircle(Theme.getColor("key_primaryColor")))
        sendBtn.setImageResource(R.drawable.ic_send)
        sendBtn.setColorFilter(Color.WHITE)
        // The send button starts hidden and sits at the bottom end corner above the bottom margin.
        sendBtn.setVisibility(View.GONE)
        val size = dp(5f)
        sendBtn.setPadding(size, size, size, size)

        val lp = frameParams(50, 50, Gravity.BOTTOM or Gravity.END)
        lp.setMargins(
            0,
            0,
            dp(20f),
            dp(60f)
        )

        layout.addView(
            sendBtn,
            lp
        )


        sendBtn.setDebounceClickListener { }
        // setup the content
        val actionId = arguments?.getString(
            EXTRA_ACTION_ID
        )

        // Each action fills the screen differently; only CHANNEL_MESSAGES and GALLERY_IMAGE use
        // the pager, and the others draw into avatarView.
        when (currentAction) {
            Action.CHANNEL_IMAGE -> {
                localChannelId = actionId
                if (localChannelId != null) {
                    // The channel is read once by its local id; the result rebuilds the menu so
                    // the save item reflects whether the channel's local file exists.
                    val channel: ChannelController =  getChatKit(NCPCore.getInstance()).channel
                    bag.add(
                        channel.getById(localChannelId!!, false)
                            .subscribe(
                                { result: ChannelObject ->
                                    var url: String? = null
                                    this@PhotoViewerFragment.channel = result
                                    onCreateOptionsMenu(getToolbar().getMenu())
                                    var thumbnail: RequestBuilder<Bitmap>? = null
                                    // The thumbnail request is center-cropped and blurred and is
                                    // built whenever a thumbnail path is set, without checking
                                    // that the file exists.
                                    if (result.localThumbUrl != null) thumbnail =
                                        GlideApp.with(ChatUiController.getAppContext())
                                            .asBitmap()
                                            .load(result.localThumbUrl)
                                            .transform(
                                                MultiTransformation(
                                                    CenterCrop(),
                                                    GlideBlurTransformation(dp(12f), 1)
                                                )
                                            )
                                    // With no channel title, the name falls back to the channel
                                    // string for broadcasts and the group string otherwise.
                                    val title =
                                        result.title ?: if (result.isBroadcast) getString(
                                            R.string.channel
                                        ) else getString(
                                            R.string.group
                                        )
                                    // Source order: an existing local file first; else an existing
                                    // local thumbnail, while a remote file id with a working
                                    // connection also starts loadChannelLogo. Example: no local
                                    // file, thumbnail on disk, remote id, online gives url =
                                    // thumbnail with the spinner showing.
                                    var loaded = false
                                    if (result!!.localFileUrl != null) {
                                        if (File(result!!.localFileUrl!!).exists()) {
                                            url = result!!.localFileUrl
                                            loaded = true
                                        }
                                    }
                                    if (!loaded) {
                                        if (result!!.localThumbUrl != null) {
                                            if (File(result!!.localThumbUrl!!).exists()) {
                                                url = result!!.localThumbUrl
                                            }
                                        }
                                        if (result!!.remoteFileId != null) {
                                            if (isInternetConnected(
                                                    requireActivity()
                                                )
                                            ) {
                                                tvNotFound.visibility = View.GONE
                                                loadChannelLogo(result!!)
                                            }
                                        }
                                    }
                                    avatarView.visibility = View.VISIBLE
                                    // With nothing to draw, the not-found label appears only when
                                    // no download spinner is running.
                                    if (url == null) {
                                        if (progressView.getVisibility() != View.VISIBLE) tvNotFound.visibility =
                                            View.VISIBLE else setAvatar(thumbnail, url)
                                    } else setAvatar(thumbnail, url)
                                    avatarView.visibility = View.VISIBLE
                                    setAvatar(
                                        thumbnail,
                                        url
                                    )
                                    setTitle(title + "")
                                }
                            ) { throwable: Throwable? ->
                                finish()
                                Log.e(
                                    "TAG",
                                    "onError: Channel not found"
                                )
                            }
                    )
                }
            }

            Action.CONTACT_IMAGE -> {
                if (actionId != null) {
                    val contactKit = getContactKit(NCPCore.getInstance())
                    val contact = contactKit.controller

                    bag.add(
                        contact.getContactById(actionId)
                            .subscribe({ result: ContactObject ->
                                val title = result.displayName

                                // The contact's localThumbId is handed to setAvatar as the model
                                // to load, and the menu is rebuilt, which hides save and forward
                                // for contacts.
                                if (result.localThumbId != null) {
                                    setAvatar(null, result.localThumbId)
                                    val menu = getToolbar().getMenu()
                                    onCreateOptionsMenu(menu)
                                }

                                // set title
                                setTitle(title)
                            }) { throwable: Throwable? ->
                                toast(requireActivity(), R.string.error)
                                finish()
                            }
                    )
                }
            }
            Action.ACCOUNT_IMAGE -> {
                if (actionId != null) {
                    bag.add(
                        getAccount(NCPCore.getInstance())
                            .getAccount(actionId!!).subscribe({ result: AccountObject ->
                                var url: String? = null
                                // The account is kept on the fragment; the thumbnail path doubles
                                // as the first URL choice and as a blurred thumbnail for the full
                                // image.
                                account = result
                                var thumbnail: RequestBuilder<Bitmap>? = null
                                val title = result.displayName

                                if (result!!.localThumbUrl != null) {
                                    url = result.localThumbUrl
                                    thumbnail =
                                        GlideApp.with(ChatUiController.getAppContext())
                                            .asBitmap()
                                            .load(result.localThumbUrl)
                                            .transform(
                                                MultiTransformation(
                                                    CenterCrop(),
                                                    GlideBlurTransformation(dp(12f), 1)
                                                )
                                            )
                                }
                                // An existing local full-size file replaces the thumbnail URL;
                                // otherwise a remote file id with a working connection starts
                                // loadAccountImage while the thumbnail stays on screen.
                                var loaded = false
                                if (result!!.localFileUrl != null) {
                                    if (File(result!!.localFileUrl!!).exists()) {
                                        url = result!!.localFileUrl
                                        loaded = true
                                    }
                                }
                                if (!loaded) {
                                    if (
                                        result!!.remoteFileId != null
                                    ) {
                                        if (isInternetConnected(
                                                requireActivity()
                                            )
                                        ) {
                                            tvNotFound.visibility = View.GONE
                                            loadAccountImage(result!!)
                                        }
                                    }
                                }
                                avatarView.visibility = View.VISIBLE
                                // With neither URL nor thumbnail and no download running, the
                                // label is shown, the title is set, and return@subscribe skips
                                // setAvatar.
                                if (url == null && thumbnail == null) {
                                    if (progressView.getVisibility() !=
                                        View.VISIBLE
                                    ) {
                                        tvNotFound.visibility = View.VISIBLE
                                        if (title == null) setTitle(
                                            NCPCore.applicationName
                                        ) else setTitle(title)
                                        return@subscribe
                                    }
                                }
                                // Reaching here means there is something to draw or a download is
                                // running, so the label is hidden before the load.
                                tvNotFound.visibility = View.GONE
                                setAvatar(thumbnail, url)
                                // set title
                                if (title == null) setTitle(
                                    NCPCore.applicationName
                                ) else setTitle(title)
                            }) { throwable: Throwable? ->
                                toast(requireActivity(), R.string.error)
                                finish()
                            }
                    )
                } else {
                    // ACCOUNT_IMAGE without an id cannot load anything, so the viewer shows an
                    // error and closes.
                    toast(requireActivity(), R.string.error)
                    finish()
                }
            }

            Action.CHANNEL_MESSAGES -> {
                if (actionId != null) {
                    localChannelId = actionId
                    // Up to 500 messages of the listed types are requested for the channel.
                    val messageController = getChatKit(NCPCore.getInstance()).message
                    // just get non-text messages for files and media
                    bag.add(
                        messageController.getChannelMedia(
                            localChannelId!!,
                            arrayOf(
                                2,
                                3,
                                11
                            ),
                            500
                        ).subscribe(
                            Consumer<ArrayList<MessageObject>> { result: ArrayList<MessageObject> ->
                                try {
                                    // The pager is set up only when a message id was passed;
                                    // without one the list is stored but nothing is shown.
                                    messages = result
                                    val localMessageId =
                                        arguments?.getString(
                                            EXTRA_LOCAL_MSG_ID
                                        )
                                    if (localMessageId != null) {
                                        // The opening page is the passed message; if it is absent,
                                        // indexOf(null) gives -1 and the pager starts at 0.
                                        // Example: the id matches the fifth item, so curPos = 4.
                                        val msg = result.firstOrNull { x -> x.id == localMessageId }
                                        var curPos = result.indexOf(msg)
                                        if (curPos == -1) curPos = 0
                                        initPager(curPos)
                                        getToolbar().getMenu().findItem(555).setVisible(true)
                                        // initPager registers its page listener after selecting
                                        // the start page, so the title and info for that first
                                        // page are set here.
                                        setBottomInfo(curPos)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }) {
                                finish()
                            }
                    )
                } else return layout
            }
            Action.GALLERY_IMAGE -> {
                // Gallery paths, start position (default 0) and title (default empty) all come
                // from the arguments built by getBundle.
                galleryList = arguments?.getStringArrayList(
                    EXTRA_PATH_LIST
                )
                val curPos = arguments?.getInt(
                    EXTRA_POSITION, 0
                ) ?: 0
                initPager(curPos)
                val title = arguments?.getString(
                    EXTRA_TITLE
                ) ?: ""
                setTitle(title)
            }

            // An unrecognised or missing action closes the viewer straight away.
            Action.UNKNOWN -> finish()
        }
        // Setup ends by showing the toolbar; for GALLERY_IMAGE this runs after initPager's own
        // toggle, so this choice is the one that stays.
        toggleActionBar(true)
        return layout
    }

    private fun loadChannelLogo(channel: ChannelObject) {
        // The spinner is shown on the calling thread before the load moves to a fresh
        // Dispatchers.IO scope, which is held neither by bag nor by the fragment's lifecycle.
        progressView.setVisibility(View.VISIBLE)
        CoroutineScope(Dispatchers.IO).launch {
            channelLogoLoad(channel, this@PhotoViewerFragment)
        }
    }

    private fun loadAccountImage(channel: AccountObject) {
        // Same pattern as loadChannelLogo: spinner first, then accountImageLoad on a new IO scope
        // with this fragment.
        progressView.setVisibility(View.VISIBLE)
        CoroutineScope(Dispatchers.IO).launch {
            accountImageLoad(channel, this@PhotoViewerFragment)
        }
    }

    /*
     Setup the mPager with the data array
     */
    private fun initPager(curPos: Int) {
        // A new adapter is built on each call; the start page is selected before the page listener
        // is added, so onPageSelected does not fire for it.
        adapter = MediaAdapter()
        mPager.setAdapter(adapter)
        mPager.setCurrentItem(curPos)
        // An image start page triggers a download and shows the toolbar, while a video start page
        // hides the toolbar; in gallery mode messages is empty, so downloadImage's lookup throws
        // and is caught there.
        if (!isVideo(curPos)) {
            downloadImage(curPos)
            toggleActionBar(true)
        } else toggleActionBar(false)
        // An offscreen limit of 1 keeps one page on each side of the current one, so at most three
        // pages, and three video players, exist at a time.
        mPager.setOffscreenPageLimit(1)
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {}

            override fun onPageSelected(position: Int) {
                // Only message mode updates the title and auto-downloads the newly selected image,
                // skipping positions listed in deleteList.
                if (currentAction === Action.CHANNEL_MESSAGES) {
                    setBottomInfo(mPager.getCurrentItem())
                    if (!isVideo(position)) {
                        if (deleteList.size > 0) {
                            if (deleteList.contains(position)) return
                        }
                        downloadImage(mPager.getCurrentItem())
                    }
                }
                // Every page change hides the toolbar and pauses the tracked player, whatever the
                // action.
                if (isActionBarVisible) toggleActionBar(false)
                pausePlayer()
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        })
    }

    /*
    Auto download the image at the given position if it is not stored locally
     */
    private fun downloadImage(position: Int) {
        try {
            // The index comes from the pager; an out-of-range position, as in gallery mode, throws
            // and is caught below.
            val msg: MessageObject = this.messages.get(position)
            // An existing local file means there is nothing to download; without a server URL
            // there is nothing to fetch either.
            if (msg.localUrl != null && File(msg.localUrl!!).exists()) return
            if (msg.serverUrl != null) {
                val messageController = getChatKit(NCPCore.getInstance()).message
                messageController.autoDownloadMedia(
                    msg,
                    false,
                    true
                )
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /*
    Set avatar with support for thumbnail image
     */
    fun setAvatar(
        @Nullable thumbnail: RequestBuilder<Bitmap>?,
        @Nullable url: String?
    ) {
        try {
            // GlideApp.with(avatarView) ties the request to the view's host, and a null thumbnail
            // simply means no thumbnail request.
            val req: GlideRequest<Bitmap> =
                GlideApp.with(avatarView).asBitmap().thumbnail(thumbnail)
                    .priority(Priority.HIGH).load(url).listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A failed load, including a null url, shows the toolbar so the user
                            // can still navigate back.
                            toggleActionBar(true)
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false from both callbacks lets Glide still place the
                            // bitmap or the error on avatarView.
                            tvNotFound.visibility = View.GONE
                            return false
                        }
                    })
            req.into(avatarView)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // mPager may be uninitialised if the view was never created; only pages attached at this
        // moment are visited.
        if (::mPager.isInitialized) {
            for (i in 0 until mPager.childCount) {
                val playerView = (mPager.getChildAt(i) as? FrameLayout)?.getChildAt(0) as? PlayerView
                val pagePlayer = playerView?.player
                // The identity check skips currentPlayer here because it is released once just
                // below, so no player is released twice.
                if (pagePlayer != null && pagePlayer !== currentPlayer) pagePlayer.release()
                playerView?.player = null
            }
        }
        if (currentPlayer != null) {
            currentPlayer!!.release()
        }
        currentPlayer = null
        // Clearing the CompositeDisposable disposes every pending subscription, so no callback
        // reaches this fragment after it is destroyed.
        bag.clear()
        super.onDestroy()
    }

    /**
     * Called directly with the standalone toolbar's menu rather than by the framework; it clears
     * the menu and rebuilds it for the current action and the loaded channel.
     */
    fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        menu.add(0, MENU_FORWARD, 0, R.string.forward).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_SAVE, 0, R.string.save_to_gallery)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // Show-all and send items are added hidden in every action.
        menu.add(0, MENU_ALL, 0, R.string.show_all_media).setVisible(false)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        val drawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_done_black_24dp
        )
        // The done icon is tinted with the theme's action bar text colour.
        drawable?.setColorFilter(
            getTheme().getColor("key_actionBarText"),
            PorterDuff.Mode.SRC_IN
        )
        menu.add(0, MENU_SEND, 0, R.string.send).setVisible(false).setIcon(drawable)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Only CHANNEL_MESSAGES keeps forward and save visible; CHANNEL_IMAGE shows save only once
        // a channel with an existing local file has loaded. Example: before the channel arrives
        // save is hidden, and after a result whose file exists the rebuilt menu shows it.
        when (currentAction) {
            Action.GALLERY_IMAGE -> {
                menu.findItem(MENU_FORWARD).setVisible(false)
                menu.findItem(MENU_SAVE).setVisible(false)
            }
            Action.CHANNEL_MESSAGES -> {}
            Action.CONTACT_IMAGE -> {
                menu.findItem(MENU_SAVE).setVisible(false)
                menu.findItem(MENU_FORWARD).setVisible(false)
            }
            Action.CHANNEL_IMAGE -> {
                if (channel != null) {
                    if (channel!!.localFileUrl != null) {
                        if (!File(channel!!.localFileUrl!!).exists()) {
                            menu.findItem(MENU_SAVE).setVisible(false)
                        }
                    } else {
                        menu.findItem(MENU_SAVE).setVisible(false)
                    }
                } else {
                    menu.findItem(MENU_SAVE).setVisible(false)
                }
                menu.findItem(MENU_FORWARD).setVisible(false)
            }
            Action.ACCOUNT_IMAGE -> {
                menu.findItem(MENU_SAVE).setVisible(false)
                menu.findItem(MENU_FORWARD).setVisible(false)
            }
            else -> {}
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Forwarding needs the current message's local file on disk; the chosen chat comes
            // back through onActivityResult under SELECT_DIALOG_REQUEST.
            MENU_FORWARD -> try {
                val path: String? = this.messages.get(mPager.getCurrentItem()
                ).localUrl
                if (path != null) {
                    if (File(path).exists()) {
                        SelectContactActivity.getInstance(
                            this,
                            SelectContactActivity.Action.Share, null, null, SELECT_DIALOG_REQUEST
                        )
                    } else {
                        toast(requireContext(), R.string.file_not_found)
                    }
                } else {
                    ViewUtils.showDialog(
                        requireActivity(), getString(R.string.view_info),
                        getString(R.string.file_not_load), null
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            MENU_ALL -> {}

            // Saving goes ahead only after the storage permission check passes.
            MENU_SAVE -> if (AppPermissionUtils.checkWriteExternalStorage(
                    requireActivity(),
                    909
                )
            ) {
                try {
                    if (currentAction === Action.CHANNEL_MESSAGES) {
                        val path: String? = this.messages.get(mPager.getCurrentItem()
                        ).localUrl
                        if (path != null) {
                            val file = File(path)
                            // For message pages, 1 is passed for a video page and 0 otherwise,
                            // along with the file name.
                            if (file.exists()) ChatImageUtils.saveFile(
                                file.absolutePath,
                                requireContext(),
                                if (isVideo(mPager.getCurrentItem())) 1 else 0,
                                file.name,
                                null
                            )
                            else toast(requireActivity(), R.string.file_not_found)
                        } else {
                            ViewUtils.showDialog(
                                requireActivity(),
                                getString(R.string.view_info),
                                getString(R.string.file_not_load),
                                null
                            )
                        }
                    } else if (currentAction === Action.CONTACT_IMAGE) {
                    } else if (currentAction === Action.CHANNEL_IMAGE) {
                        // For a channel image the channel's local file is saved only when it
                        // exists; nothing happens otherwise.
                        if (channel != null) {
                            val picPath: String? = channel!!.localFileUrl
                            if (picPath != null && File(picPath!!).exists()) {
                                ChatImageUtils.saveFile(
                                    picPath,
                                    requireActivity(),
                                    0,
                                    File(picPath!!).name,
                                    null
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The result always comes from the base class, whichever item was handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground pauses any playing video.
        pausePlayer()
    }

    /*
    Show the position of the MessageObject in the title
    and load further information about it.
     */
    private fun setBottomInfo(position: Int) {
        try {
            // The title is the R.string.of format filled with a 1-based position and the total.
            // Example: position 0 of 12 messages passes 1 and 12.
            val text =
                java.lang.String.format(Locale.getDefault(), getString(R.string.of), position + 1, messages.size)
            setTitle(text)
            val msg: MessageObject = messages.get(position)
            // The message is looked up on the calling thread, and bottomInfoLoad then runs on a
            // new IO scope with the fragment.
            CoroutineScope(Dispatchers.IO).launch {
                bottomInfoLoad(msg!!, this@PhotoViewerFragment)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Pause the ExoPlayer
     */
    private fun pausePlayer() {
        // The player is touched only when isPlaying says something is playing; clearing
        // keepScreenOn lets the screen turn off again.
        if (isPlaying) {
            // Pause player.
            if (currentPlayer != null) currentPlayer!!.playWhenReady = false
            isPlaying = false
            if (view != null) view!!.keepScreenOn = false
        }
    }

    private fun isVideo(position: Int): Boolean {
        var isVideo = false
        // For messages, VIDEO is always a video, and GIF counts as one only when the media has
        // neither an external URL nor a file id; the !! throws for a GIF message without media.
        // Any other type is an image.
        if (currentAction === Action.CHANNEL_MESSAGES) {
            val msg: MessageObject = this.messages.get(position)
            val type: Int = msg.type
            if (type == PublicMessage.MessageType.VIDEO) {
                isVideo = true
            } else if (msg.type == PublicMessage.MessageType.GIF) {
                val mediaObject: PublicMessage.MessageMedia = msg.mediaObject!!
                val gif: PublicMessage.MessageMedia.MediaGif = mediaObject.gif!!
                if (gif.externalGifUrl != null) isVideo = false else if (gif.fileId !=
                    null
                ) isVideo = false else isVideo = true
            }
            return isVideo
        }
        // Every other action is judged by the gallery path, so the gallery list must be present.
        val uri = galleryList!!.get(position)
        return PhotoUtils.isVideoFile(uri)
    }

    private fun toggleActionBar(show: Boolean) {
        // Showing makes the toolbar visible at once; hiding leaves it visible until the fade ends.
        if (show) getToolbar().setVisibility(View.VISIBLE)
        isActionBarVisible = show
        getToolbar().setEnabled(show)
        val animators = ArrayList<Animator>()
        animators.add(ObjectAnimator.ofFloat(getToolbar(), "alpha", if (show) 1.0f else 0.0f))
        // The field is cleared before the old set is cancelled, because cancel also delivers
        // onAnimationEnd, and the equality check there then fails instead of hiding a toolbar that
        // is being shown.
        val runningAnimation = currentActionBarAnimation
        currentActionBarAnimation = null
        runningAnimation?.cancel()
        currentActionBarAnimation = AnimatorSet()
        currentActionBarAnimation!!.playTogether(animators)
        // Only hiding is animated: a 200 ms fade to 0 alpha, then GONE. When showing, the set is
        // built but not started and alpha jumps straight to 1.
        if (!show) {
            currentActionBarAnimation!!.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (currentActionBarAnimation != null && currentActionBarAnimation == animation) {
                        getToolbar().setVisibility(View.GONE)
                        currentActionBarAnimation = null
                    }
                }
            })
            currentActionBarAnimation!!.setDuration(200)
            currentActionBarAnimation!!.start()
        } else {
            getToolbar().setAlpha(1f)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, @Nullable data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_DIALOG_REQUEST && data !=
            null
        ) {
            // A chosen chat id forwards at once; otherwise the first of the returned account ids
            // is turned into a direct message channel first.
            val chatId = data.getStringExtra(SelectContactActivity.RESULT_EXTRA_CHANNEL_ID)
            if (chatId != null) {
                forwardFile(chatId)
            } else {
                val contactObjects = data.getStringArrayListExtra(
                    "RESULT_EXTRA_ACCOUNT_IDS"
                )
                if (contactObjects != null && contactObjects.size > 0) {
                    // The direct channel is created only while the core is connected, with a
                    // progress dialog shown meanwhile.
                    if (isCoreConnected(requireActivity())) {
                        getProgressDialog().show()

                        val channel = getChatKit(NCPCore.getInstance()).channel
                        bag.add(
                            channel.createDirectMessage(contactObjects.get(0))
                                .subscribe({ result: ChannelObject? ->
                                    if (isAdded()) {
                                        getProgressDialog().dismiss()
                                        val ch = result
                                        ch?.channelId?.let { forwardFile(it) }
                                    }
                                }) { throwable: Throwable? -> getProgressDialog().dismiss() }
                        )
                    }
                }
            }
        }
    }

    private fun forwardFile(channelId: String) {
        try {
            // Forwards the message on the current pager page by its id to the given channel; an
            // out-of-range index is caught and printed.
            val msg: MessageObject = this.messages.get(
                mPager.getCurrentItem()
            )
            getChatKit(NCPCore.getInstance()).message
                .forwardMessage(
                    channelId,
                    msg.id
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun finish() {
        // Same closing rule as the toolbar's back button: finish the host activity or pop the back
        // stack.
        if (activity is OpenFragmentActivity) activity?.finish() else activity?.supportFragmentManager?.popBackStack()
    }

    enum class Action {
        /**
         * Display a list of files or media objects given by their paths
         */
        GALLERY_IMAGE,
        /**
         * Single-image actions: a channel, a contact or an account is looked up by the id in
         * EXTRA_ACTION_ID.
         */
        CHANNEL_IMAGE,
        CONTACT_IMAGE,
        ACCOUNT_IMAGE,

        /**
         * Represents the media messages within a channel
         */
        CHANNEL_MESSAGES,
        /**
         * Used when the arguments carry no action; onCreateView closes the viewer for it.
         */
        UNKNOWN
    }

    companion object {
        const val TAG = "PhotoViewerFragment"
        /**
         * Argument keys written by getBundle and read in onCreateView.
         */
        const val EXTRA_ACTION = "ACTION"
        const val EXTRA_ACTION_ID = "ACTION_ID"
        const val EXTRA_POSITION = "POSITION"
        const val EXTRA_TITLE = "TITLE"
        const val EXTRA_PATH_LIST = "PATH_LIST_EXTRA"
        const val EXTRA_LOCAL_MSG_ID = "MSG_ID"

        /**
         * Build the arguments
         */
        @JvmStatic
        fun getBundle(
            action: Action,
            @Nullable pathList: ArrayList<String>? = null,
            position: Int = 0,
            @Nullable title: String? = null,
            @Nullable actionId: String? = null,
            localMessageId: String? = null
        ): Bundle {
            // Each key is written even when its value is null; the action is stored by name so
            // onCreateView can turn it back with Action.valueOf.
            val bundle = Bundle()
            bundle.putString(EXTRA_ACTION, action.name)
            bundle.putString(EXTRA_ACTION_ID, actionId)
            bundle.putString(EXTRA_LOCAL_MSG_ID, localMessageId)
            bundle.putStringArrayList(
                EXTRA_PATH_LIST,
                pathList
            )
            bundle.putInt(EXTRA_POSITION, position)
            bundle.putString(EXTRA_TITLE, title)
            return bundle
        }

        @JvmStatic
        fun instanceForMessage(
            localChannelId: String,
            localMessageId: String
        ): PhotoViewerFragment {
            // Message mode takes the channel as the action id and the message to open on as the
            // local message id.
            val photoViewerFragment = PhotoViewerFragment()
            photoViewerFragment.arguments = getBundle(
                Action.CHANNEL_MESSAGES,
                actionId = localChannelId,
                localMessageId = localMessageId
            )
            return photoViewerFragment
        }

        @JvmStatic
        fun instanceForChannel(localChannelId: String): PhotoViewerFragment {
            val photoViewerFragment = PhotoViewerFragment()
            // Channel, account and contact viewers each need only their id as the action id.
            photoViewerFragment.arguments = getBundle(
                Action.CHANNEL_IMAGE,
                actionId = localChannelId
            )
            return photoViewerFragment
        }

        @JvmStatic
        fun instanceForAccount(accountId: String): PhotoViewerFragment {
            val photoViewerFragment = PhotoViewerFragment()
            photoViewerFragment.arguments = getBundle(
                Action.ACCOUNT_IMAGE,
                actionId = accountId
            )
            return photoViewerFragment
        }

        @JvmStatic
        fun instanceForContact(contactId: String): PhotoViewerFragment {
            val photoViewerFragment = PhotoViewerFragment()
            photoViewerFragment.arguments = getBundle(
                Action.CONTACT_IMAGE,
                actionId = contactId
            )
            return photoViewerFragment
        }

        @JvmStatic
        fun instanceForGallery(
            pathList: ArrayList<String>,
            position: Int,
            title: String?
        ): PhotoViewerFragment {
            val photoViewerFragment = PhotoViewerFragment()
            // Gallery mode carries the paths, the start position and an optional title; it is the
            // only factory that fills the path list.
            photoViewerFragment.arguments = getBundle(
                Action.GALLERY_IMAGE,
                pathList = pathList,
                position = position,
                title = title
            )
            return photoViewerFragment
        }
    }
}
