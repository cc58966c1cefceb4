/*
 * Shows a chat's details screen: a header with avatar, title, member count and topic; a settings
 * card for notifications, media and the invite link; a paged member list; and a join or leave
 * card. onCreateView builds the whole view tree in code, then loads the channel by its local id
 * through getChannel and subscribes to channelUpdates. Both paths store the result in channel and
 * call setData, which repaints every section from that one object. The participants list is shared
 * with ChatMembersAdapter, which pulls further pages through getNext when its last row binds.
 * Every Rx subscription goes into bag and lives until onDestroy; local lookups use the channel's
 * id, while network requests use its server channelId.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.google.android.material.appbar.MaterialToolbar
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Locale
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.ui.TouchImageView
import nexus.appui.utils.ViewUtils
import nexus.chat.chatKit
import nexus.chat.methods.ChatErrors
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chatui.ChatConstants
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.bottomsheets.SnoozeUtils
import nexus.chatui.chatmedia.ChatMediaActivity
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.helpers.PhotoViewerFragment
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.rows.RowChannelRecipients
import nexus.chatui.widgets.rows.RowChatDetailsItem
import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.util.NotifyType

/**
 * Holds mutable state shared by the click handlers, setData and the adapter: the loaded channel,
 * the current account's role in it, and the member rows. myRole's permissions decide which
 * controls and long-press actions appear, and the views stored in the lateinit fields are filled
 * later by setData.
 */
class ChatDetailsFragment : BaseFragment() {
    /**
     * Replaced wholesale by getChannel and by each Update notification. It is null until the first
     * load, and every click handler copies it into a local and does nothing while it is null.
     */
    internal var channel: ChannelObject? = null
    /**
     * Role of the current account, taken from its member entry in setData. Its permissions gate
     * the edit menu, the title click, adding members and the long-press actions. It is only
     * reassigned when that member entry is found, so otherwise it keeps its last value.
     */
    private var myRole: ChannelRoleObject? = null
    private lateinit var chatImageView: TouchImageView
    private lateinit var chatName: ChatTextView
    private lateinit var tvDesc: TextView
    private lateinit var descLine: View
    private lateinit var linkLine: View
    private lateinit var memberCountTv: TextView
    private lateinit var rowNotify: RowChatDetailsItem
    private lateinit var addMember: RowChatDetailsItem
    private lateinit var chatMembersRv: RecyclerView
    private lateinit var mediaCountTv: TextView
    private lateinit var linkLyt: LinearLayout
    private lateinit var linkTv: TextView
    /**
     * Button beside the invite link; setData sets its label and click action again on every call.
     */
    internal lateinit var copyGenBtn: TextView
    internal lateinit var linkProgress: ProgressBar
    private lateinit var tvLeave: TextView
    /**
     * Rows shown in the member list. The adapter receives this same instance, so its memebers and
     * this list are one list: setData refills it from channel.members and getNext appends pages to
     * it.
     */
    private val participants = ArrayList<ChannelMemberObject>()
    private lateinit var cardLeave: CardView
    private lateinit var cardMembers: CardView
    private var listener: ChatDetailsListener? = null
    /**
     * True until the first setData finishes; it forces the avatar to load once even when the path
     * matches lastAvatar.
     */
    private var firstOpen = true
    /**
     * Avatar path last handed to Glide. setData compares it with the current path to skip
     * reloading an unchanged image.
     */
    private var lastAvatar: String? = null
    /**
     * Created by the first setData that reaches the list; later calls only notify it.
     */
    private var adapter: ChatMembersAdapter? = null
    /**
     * Collects every subscription this screen starts, including the update stream, so that
     * onDestroy can dispose them all in one call.
     */
    private val bag = CompositeDisposable()
    /**
     * Set while a getNext page request is in flight, so repeated binds of the last row do not
     * start a second request. It is cleared on both success and error.
     */
    private var inProgress = false
    /**
     * Set once a page brings no new accounts, after which getNext returns at once. Nothing in this
     * class resets it.
     */
    private var allRecipientsShowed = false
    /**
     * Checkbox state of the remove-member dialog. It is reset to false each time that dialog opens
     * and read when the delete button is pressed.
     */
    private var addToBlack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val transition = TransitionInflater.from(requireContext())
        // Slides this screen in from the right when it is added.
        enterTransition = transition.inflateTransition(R.transition.slide_right)
    }

    /**
     * Builds the screen without XML, from top to bottom: the toolbar, then inside cardsLyt the
     * info card, the settings card, the members card and the leave card. The views are kept in
     * fields because setData fills them later. Once the tree is built, it starts loading the
     * channel and listening for its updates, or pops itself at once when no channel id was passed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val linearLayout = LinearLayout(context)
        // A clickable root consumes touches that land on empty space, so they do not reach views
        // underneath this fragment.
        linearLayout.isClickable = true
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.setBackgroundColor(theme.getColor("key_mainBackground"))
        val fontTitle = Theme.font_2
        val dpVal10 = Theme.dp(10f)
        val dpVal5 = Theme.dp(5f)
        // toolbar is not declared in this class, so it is inherited. setData later reads its menu
        // to show or hide the edit item.
        toolbar = MaterialToolbar(requireContext())
        linearLayout.addView(toolbar, ViewUtils.frameMatchWrap())
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setSubtitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
        toolbar.elevation = Theme.dp(5f).toFloat()
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.inflateMenu(R.menu.chat_details)
        // Tints the edit icon and then the back arrow with the action bar text color, so both
        // icons match the title.
        var drawable = toolbar.menu?.findItem(R.id.menu_edit)?.icon
        if (drawable != null) {
            drawable.setColorFilter(Theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
        }
        drawable = toolbar.navigationIcon
        if (drawable != null) {
            drawable.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
        }
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // Any menu item opens the editor for the local channel id. Returning true marks the click
        // handled. The edit item's visibility is managed in setData by permission 0 of myRole.
        toolbar.setOnMenuItemClickListener {
            val channelObj = channel
            if (channelObj != null) {
                EditChatDetailsActivity.getInstance(requireActivity(), channelObj.id)
            }
            true
        }
        val cardsLyt = LinearLayout(requireContext())
        linearLayout.addView(cardsLyt, ViewUtils.scrollMatchWrap())
        cardsLyt.orientation = LinearLayout.VERTICAL
        cardsLyt.gravity = Gravity.CENTER_VERTICAL
        val infoCard = CardView(requireContext())
        val infoCardLp = ViewUtils.linearMatchWrap()
        infoCardLp.setMargins(ViewUtils.getCardMargin(), Theme.dp(20f), ViewUtils.getCardMargin(), dpVal10)
        cardsLyt.addView(infoCard, infoCardLp)
        infoCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        infoCard.cardElevation = Theme.dp(1f).toFloat()
        val infoCardPadding = Theme.dp(10f)
        infoCard.setContentPadding(Theme.dp(20f), infoCardPadding, Theme.dp(20f), infoCardPadding)
        infoCard.radius = ViewUtils.getCardRadius()
        val infoLyt = LinearLayout(requireContext())
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; this and the other addView calls pass them
        // as raw values.
        infoCard.addView(infoLyt, -1, -2)
        infoLyt.orientation = LinearLayout.VERTICAL
        val avatarRowLyt = LinearLayout(requireContext())
        infoLyt.addView(avatarRowLyt, ViewUtils.linearMatchWrap())
        avatarRowLyt.setPadding(0, 0, dpVal10, dpVal5)
        avatarRowLyt.gravity = Gravity.CENTER_VERTICAL
        avatarRowLyt.orientation = LinearLayout.HORIZONTAL
        val avatarFrame = FrameLayout(requireContext())
        val avatarLp = ViewUtils.linearParams(60, 60)
        avatarLp.gravity = Gravity.CENTER_VERTICAL
        avatarRowLyt.addView(avatarFrame, avatarLp)
        chatImageView = TouchImageView(requireContext())
        avatarFrame.addView(chatImageView, ViewUtils.frameMatchMatch())
        chatImageView.isClickable = true
        chatImageView.setImageResource(R.drawable.ic_avatar)
        // Opens the full-size viewer only when the channel has a local or a remote image file;
        // with neither, the tap does nothing.
        chatImageView.setOnClickListener {
            val channelObj = channel
            when {
                channelObj != null -> {
                    when {
                        channelObj.localFileId != null || channelObj.remoteFileId != null -> {
                            pushFragment(PhotoViewerFragment.instanceForChannel(channelObj.id))
                        }
                        else -> {
                        }
                    }
                }
                else -> {}
            }
        }
        val titleLyt = LinearLayout(requireContext())
        avatarRowLyt.addView(titleLyt, -1, -2)
        titleLyt.gravity = Gravity.CENTER_VERTICAL
        titleLyt.orientation = LinearLayout.VERTICAL
        titleLyt.setPadding(Theme.dp(10f), 0, 0, 0)
        chatName = ChatTextView(requireContext())
        titleLyt.addView(chatName, -2, -2)
        chatName.setTypeface(chatName.typeface, Typeface.BOLD)
        chatName.isClickable = true
        chatName.setText(R.string.group)
        chatName.maxLines = 2
        chatName.setTextColor(theme.getColor("key_primaryColor"))
        chatName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // Tapping the title opens the editor only for a role whose permissions contain 0, which is
        // the same check that shows the edit menu item.
        chatName.setOnClickListener {
            val channelObj = channel
            when {
                channelObj != null -> {
                    when {
                        myRole?.permissions?.contains(0) == true -> {
                            EditChatDetailsActivity.getInstance(requireActivity(), channelObj.id)
                        }
                        else -> {
                        }
                    }
                }
                else -> {}
            }
        }
        memberCountTv = TextView(requireContext())
        titleLyt.addView(memberCountTv, -2, -2)
        memberCountTv.setTextColor(theme.getColor("key_textContentColor"))
        memberCountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        memberCountTv.typeface = fontTitle
        // The divider and the topic start visible; setData hides both when the topic is empty.
        descLine = View(requireContext())
        descLine.setBackgroundColor(theme.getColor("key_dividerGrey"))
        infoLyt.addView(descLine, -1, 1)
        tvDesc = TextView(requireContext())
        tvDesc.setPadding(0, dpVal5, dpVal10, 0)
        infoLyt.addView(tvDesc, ViewUtils.linearMatchWrap())
        tvDesc.isClickable = false
        tvDesc.setTextColor(theme.getColor("key_rowTextBlack"))
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvDesc.typeface = fontTitle
        val settingsCard = CardView(requireContext())
        val settingsCardLp = ViewUtils.linearMatchWrap()
        settingsCardLp.setMargins(ViewUtils.getCardMargin(), dpVal10, ViewUtils.getCardMargin(), dpVal10)
        cardsLyt.addView(settingsCard, settingsCardLp)
        settingsCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        settingsCard.cardElevation = Theme.dp(1f).toFloat()
        settingsCard.radius = ViewUtils.getCardRadius()
        val settingsLyt = LinearLayout(requireContext())
        settingsCard.addView(settingsLyt, -1, -2)
        settingsLyt.orientation = LinearLayout.VERTICAL
        rowNotify = RowChatDetailsItem(requireContext())
        settingsLyt.addView(rowNotify, -1, -2)
        rowNotify.image.visibility = View.GONE
        rowNotify.setName(R.string.notification)
        // Opens the snooze dialog for the current channel. The row's status text is set from
        // deliveryOption in setData.
        rowNotify.setOnClickListener {
            val channelObj = channel
            when {
                channelObj != null -> {
                    SnoozeUtils.getInstance(requireActivity()).showDialog(channelObj, null)
                }
                else -> {
                }
            }
        }
        val mediaLine = View(requireContext())
        mediaLine.setBackgroundColor(theme.getColor("key_dividerGrey"))
        // Shared by the media divider and the link divider; the 20dp left margin indents both.
        val dividerLp = ViewUtils.linearParams(-1, 1, 0.toFloat())
        dividerLp.leftMargin = Theme.dp(20f)
        settingsLyt.addView(mediaLine, dividerLp)
        val mediaLyt = LinearLayout(requireContext())
        settingsLyt.addView(mediaLyt, -1, -2)
        mediaLyt.orientation = LinearLayout.VERTICAL
        mediaLyt.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
        mediaLyt.isClickable = true
        mediaLyt.setPadding(Theme.dp(20f), Theme.dp(5f), Theme.dp(20f), Theme.dp(5f))
        // Opens the media screen by the local channel id.
        mediaLyt.setOnClickListener {
            val channelObj = channel
            when {
                channelObj != null -> {
                    ChatMediaActivity.getInstance(requireActivity(), channelObj.id)
                }
                else -> {
                }
            }
        }
        val mediaTitleTv = TextView(requireContext())
        val rowTitleLp = ViewUtils.linearMatchWrap()
        rowTitleLp.setMargins(0, 0, 0, Theme.dp(2f))
        mediaLyt.addView(mediaTitleTv, rowTitleLp)
        mediaTitleTv.isClickable = false
        mediaTitleTv.setTextColor(theme.getColor("key_rowTextBlack"))
        mediaTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        mediaTitleTv.setText(R.string.media)
        mediaTitleTv.typeface = fontTitle
        mediaCountTv = TextView(requireContext())
        mediaLyt.addView(mediaCountTv, ViewUtils.linearMatchWrap())
        mediaCountTv.isClickable = false
        mediaCountTv.setTextColor(theme.getColor("key_greyColor"))
        mediaCountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        mediaCountTv.setText(R.string.media_text)
        mediaCountTv.typeface = fontTitle
        // The link divider and the link row start hidden; setData shows them only for a channel
        // with a non-empty url.
        linkLine = View(requireContext())
        linkLine.visibility = View.GONE
        linkLine.setBackgroundColor(theme.getColor("key_dividerGrey"))
        linkLine.setPadding(dpVal10, 0, 0, 0)
        settingsLyt.addView(linkLine, dividerLp)
        linkLyt = LinearLayout(requireContext())
        linkLyt.visibility = View.GONE
        settingsLyt.addView(linkLyt, -1, -2)
        linkLyt.orientation = LinearLayout.HORIZONTAL
        linkLyt.gravity = Gravity.CENTER_VERTICAL
        linkLyt.setPadding(dpVal10, Theme.dp(5f), dpVal10, Theme.dp(5f))
        val linkTextLyt = LinearLayout(requireContext())
        // A width of 0 with weight 1 lets the text column take the space left over after the
        // button and the progress bar.
        val linkTextLp = ViewUtils.linearParams(0, -2, 1f)
        linkLyt.addView(linkTextLyt, linkTextLp)
        linkTextLyt.orientation = LinearLayout.VERTICAL
        val linkTitleTv = TextView(requireContext())
        // rowTitleLp is the same instance used for the media title, so any change to it
        // applies to both rows.
        linkTextLyt.addView(linkTitleTv, rowTitleLp)
        linkTitleTv.isClickable = false
        linkTitleTv.setTextColor(theme.getColor("key_rowTextBlack"))
        linkTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        linkTitleTv.setText(R.string.invite_link)
        linkTitleTv.typeface = fontTitle
        linkTv = TextView(requireContext())
        linkTextLyt.addView(linkTv, ViewUtils.linearMatchWrap())
        linkTv.isClickable = false
        linkTv.setTextColor(theme.getColor("key_greyColor"))
        linkTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        linkTv.setText(R.string.link)
        linkTv.typeface = fontTitle
        copyGenBtn = TextView(requireContext())
        linkLyt.addView(copyGenBtn, ViewUtils.linearWrapWrap())
        copyGenBtn.setSingleLine(true)
        copyGenBtn.setPadding(dpVal10, Theme.dp(2f), dpVal10, Theme.dp(3f))
        copyGenBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        copyGenBtn.setTextColor(theme.getColor("key_primaryColor"))
        copyGenBtn.typeface = Theme.font_2
        copyGenBtn.background = ViewUtils.getRect(0, dpVal5, theme.getColor("key_primaryColor"))
        linkProgress = ProgressBar(requireContext(), null, android.R.attr.progressBarStyle)
        linkLyt.addView(linkProgress, -2, -2)
        linkProgress.visibility = View.GONE
        cardMembers = CardView(requireContext())
        // A height of 0 with weight 1 gives the members card whatever height of cardsLyt the other
        // cards leave free.
        val membersCardLp = ViewUtils.linearParams(-1, 0, 1f)
        membersCardLp.setMargins(ViewUtils.getCardMargin(), dpVal10, ViewUtils.getCardMargin(), dpVal10)
        cardsLyt.addView(cardMembers, membersCardLp)
        cardMembers.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardMembers.cardElevation = Theme.dp(1f).toFloat()
        cardMembers.radius = ViewUtils.getCardRadius()
        val membersLyt = LinearLayout(requireContext())
        cardMembers.addView(membersLyt, -1, -2)
        membersLyt.orientation = LinearLayout.VERTICAL
        addMember = RowChatDetailsItem(requireContext())
        membersLyt.addView(addMember, -1, -2)
        addMember.setName(R.string.add_members)
        addMember.arrow.visibility = View.GONE
        addMember.image.setImageResource(R.drawable.ic_add_member)
        addMember.nameTv.setTextColor(theme.getColor("key_primaryColor"))
        // Opens contact selection for accounts to add, but only while the core is connected. The
        // picked ids come back in onActivityResult under SELECT_CONTACT_REQ.
        addMember.setOnClickListener {
            val channelObj = channel
            when {
                channelObj != null -> {
                    when {
                        ChatUiUtils.isCoreConnected(requireActivity()) -> {
                            SelectContactActivity.getInstance(this, SelectContactActivity.Action.SelectAccounts, channelObj.id, null, SELECT_CONTACT_REQ)
                        }
                        else -> {
                        }
                    }
                }
                else -> {}
            }
        }
        val membersLine = View(requireContext())
        // Divider between the add row and the member list.
        membersLyt.addView(membersLine, -1, 1)
        membersLine.setBackgroundColor(theme.getColor("key_dividerGrey"))
        chatMembersRv = RecyclerView(requireContext())
        membersLyt.addView(chatMembersRv, ViewUtils.linearMatchWrap())
        chatMembersRv.layoutManager = LinearLayoutManager(requireContext())
        chatMembersRv.addItemDecoration(SpaceItemDecoration(Theme.dp(75f)))
        cardLeave = CardView(requireContext())
        val leaveCardLp = ViewUtils.linearMatchWrap()
        leaveCardLp.setMargins(ViewUtils.getCardMargin(), dpVal10, ViewUtils.getCardMargin(), Theme.dp(20f))
        cardsLyt.addView(cardLeave, leaveCardLp)
        cardLeave.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardLeave.cardElevation = Theme.dp(1f).toFloat()
        cardLeave.radius = ViewUtils.getCardRadius()
        tvLeave = TextView(requireContext())
        cardLeave.addView(tvLeave, ViewUtils.cardMatchWrap())
        tvLeave.isClickable = false
        tvLeave.setTextColor(-0xc4d0)
        tvLeave.gravity = Gravity.CENTER
        tvLeave.setPadding(0, dpVal10, 0, dpVal10)
        tvLeave.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
        tvLeave.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        // One card handles both directions: when the current account has no member entry it joins,
        // and otherwise it asks the user to confirm leaving. The dialog's title and confirm button
        // use the group or channel wording chosen by isGroup.
        tvLeave.setOnClickListener {
            val channelObj = channel
            when {
                // getMember looks up the current account id. A null result means the account is
                // not a member, so the tap joins.
                channelObj != null && channelObj.getMember(NCPCore.getInstance().currentAccount?.accountId ?: "") == null -> join(channelObj)
                channelObj != null -> {
                    val builder = ViewUtils.getAlertDialog(requireContext(), getString(
                        if (channelObj.isGroup) {
                            R.string.leave_group
                        } else {
                            R.string.leave_channel
                        }),
                        getString(R.string.delete_group_text))
                    builder.setPositiveButton(
                        if (channelObj.isGroup) {
                            R.string.leave_group
                        } else {
                            R.string.leave_channel
                        }
                    ) { _, _ ->
                        when {
                            // The leave request needs the server channelId; without a connection
                            // or that id, confirming does nothing.
                            ChatUiUtils.isCoreConnected(requireActivity()) && channelObj.channelId != null -> {
                                progressDialog.show()
                                // The progress dialog is dismissed on both success and error, and an
                                // error is shown. The Delete update a leave brings closes the screen.
                                bag.add(NCPCore.getInstance().chatKit.channel.requestLeaveChannel(channelObj.channelId!!)
                                    .subscribe({
                                        progressDialog.dismiss()
                                    }, OnCreateViewErrorConsumer(this@ChatDetailsFragment)))
                            }
                            else -> {
                            }
                        }
                    }
                    builder.create().show()
                }
                else -> {}
            }
        }
        // The argument holds the local id, which getById and the update filter use. The server id
        // is read later from the loaded channel.
        val channelId = arguments?.getString(EXTRA_CHANNEL_ID, null)
        if (channelId != null) {
            // getChannel loads the stored copy once. The subscription below keeps it current and
            // passes only notifications whose value carries this local id; errors from that stream
            // are swallowed, so the screen stays as it was.
            getChannel(channelId)
            //subscribe on updates
            bag.add(NCPCore.getInstance().chatKit.channelUpdates
                .filter { it.value?.id == channelId }
                .subscribe({ channelNotify ->
                    requireActivity().runOnUiThread {
                        // Only Delete and Update are handled; every other notification type is
                        // ignored.
                        when (channelNotify.type) {
                            NotifyType.Delete -> {
                                //this channel was deleted
                                sendResult()
                            }
                            // Replaces the cached channel wholesale. The title is set only in
                            // getChannel, so it is not refreshed here.
                            NotifyType.Update -> {
                                //update channel
                                this.channel = channelNotify.value
                                setData()
                            }
                            else -> {
                            }
                        }
                    }
                }, { }))
        } else {
            // Without a channel id there is nothing to show, so the fragment pops itself.
            finish()
        }
        // Back presses pop this fragment. The callback is tied to the view lifecycle, so it is
        // removed when the view is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })
        return linearLayout
    }

    /**
     * Loads the channel from local storage by its local id. On success, and only while the
     * fragment is still added, it stores the channel, titles the toolbar with group or channel
     * wording, fills the views through setData, and asks the server for a fresh copy using the
     * server channelId. Any error pops the screen.
     */
    private fun getChannel(channelId: String) {
        bag.add(NCPCore.getInstance().chatKit.channel.getById(channelId).subscribe({
            when {
                isAdded -> {
                    channel = it
                    setTitle(if (it.isGroup) {
                        getString(R.string.group_info)
                    } else {
                        getString(R.string.channel_info)
                    })
                    setData()
                    // The refresh result is not subscribed here, so fresh data can reach the
                    // screen only through the channelUpdates subscription. A channel without a
                    // server id skips the refresh.
                    it.channelId?.let { it1 -> requestGetChannel(it1) }
                }
            }
        }, {
            finish()
        }))
    }

    /**
     * Joins the public chat the account is not in; the update that follows turns the card into leave.
     */
    private fun join(channelObj: ChannelObject) {
        // Returns quietly when the channel has no server id or the core is not connected, so no
        // progress dialog is shown in those cases.
        val channelId = channelObj.channelId ?: return
        if (!ChatUiUtils.isCoreConnected(requireActivity())) return
        progressDialog.show()
        // Success only dismisses the progress dialog. The label and the rows change when the
        // following update reaches setData.
        bag.add(NCPCore.getInstance().chatKit.channel.requestJoinChannel(channelId).subscribe({
            progressDialog.dismiss()
        }, {
            progressDialog.dismiss()
            // The error text picks join-group or join-channel wording from isGroup.
            ViewUtils.showErrorDialog(requireActivity(), null,
                getString(if (channelObj.isGroup) R.string.failed_join_group else R.string.failed_join_channel), false)
        }))
    }

    /**
     * Fires a server fetch only while the network is connected. Its return value is not used, and
     * offline it does nothing.
     */
    private fun requestGetChannel(channelId: String) {
        when {
            NCPCore.getInstance().network.isConnected -> {
                //update the channel
                NCPCore.getInstance().chatKit.channel.requestGetChannel(channelId)
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        // Clearing bag disposes every pending request and the update subscription, so none of
        // their callbacks run after this point.
        bag.clear()
        super.onDestroy()
    }

    /**
     * Repaints every section from channel: title, topic, avatar, the join or leave card,
     * notification text, member count, media count, role-gated controls, the member list and the
     * invite link. It runs after the first load and after each Update, so each step sets both
     * states of a view. The whole body is inside a try: an exception is printed, the remaining
     * steps are skipped, and firstOpen is still cleared.
     */
    private fun setData() {
        try {
            val channelObj = channel
            when {
                channelObj != null -> {
                    when {
                        // Stops early when the fragment is detached, leaving the views unchanged.
                        isDetached -> {
                            return
                        }
                        else -> {
                        }
                    }
                    var title = channelObj.title
                    // An empty or null title falls back to the generic group or channel word. That
                    // same title also seeds the placeholder avatar below.
                    if (TextUtils.isEmpty(title)) {
                        title = getString(if (channelObj.isGroup) {
                            R.string.group
                        } else {
                            R.string.channel
                        })
                    }
                    chatName.text = title
                    if (TextUtils.isEmpty(channelObj.topic)) {
                        tvDesc.visibility = View.GONE
                        descLine.visibility = View.GONE
                    } else {
                        tvDesc.text = channelObj.topic
                        tvDesc.visibility = View.VISIBLE
                        descLine.visibility = View.VISIBLE
                    }
                    // Prefers the local thumbnail and falls back to the full local file; when both
                    // are null, avatar stays null.
                    var avatar = channelObj.localThumbUrl
                    if (avatar == null) {
                        avatar = channelObj.localFileUrl
                    }
                    // When the current account is not among the loaded members, the notification row
                    // is hidden and the card offers to join a public chat instead of leaving it.
                    var member = channelObj.members.firstOrNull { it.accountId == NCPCore.getInstance().currentAccount?.accountId }
                    when {
                        member == null -> {
                            tvLeave.setText(R.string.join)
                            // A non-member sees the join card only when visibility is "global";
                            // for any other chat the card is hidden.
                            cardLeave.visibility = if (channelObj.visibility == "global") View.VISIBLE else View.GONE
                            rowNotify.visibility = View.GONE
                        }
                        else -> {
                            // The owner sees the delete label; everyone else sees leave.
                            val isOwner = NCPCore.getInstance().currentAccount?.accountId == channelObj.ownerId
                            tvLeave.setText(if (channelObj.isGroup) {
                                if (isOwner) R.string.delete_group else R.string.leave_group
                            } else {
                                if (isOwner) R.string.delete_channel else R.string.leave_channel
                            })
                            cardLeave.visibility = View.VISIBLE
                            rowNotify.visibility = View.VISIBLE
                        }
                    }
                    // Reloads on the first call, when nothing was recorded, or when the path
                    // changed. Example: the first call loads a thumb path; a later update with the
                    // same path skips Glide; if the path stays null, lastAvatar stays null and
                    // every call reloads.
                    if (firstOpen || lastAvatar == null || lastAvatar != avatar) {
                        lastAvatar = avatar
                        // Loads the image as a circular bitmap, with an avatar built from the
                        // title as the placeholder while it loads.
                        GlideApp.with(requireContext()).asBitmap().load(avatar).circleCrop().placeholder(ViewUtils.getEmptyAvatar(title)).into(chatImageView)
                    }
                    // getQuantityString picks the plural form for recipientsCount, and format
                    // fills in the same number. recipientsCount can be larger than the number of
                    // loaded member rows, which getNext pages in.
                    memberCountTv.text = String.format(resources.getQuantityString(R.plurals.mebers_count, channelObj.recipientsCount), channelObj.recipientsCount)
                    // Starts a new media query on every call, so each update refreshes the count.
                    getMediaCount()
                    // deliveryOption 3 maps to the snooze label, 1 maps to disabled, and every
                    // other value maps to enabled.
                    val snoozeText = when (channelObj.deliveryOption) {
                        3 -> {
                            R.string.snooze
                        }
                        1 -> {
                            R.string.disabled
                        }
                        else -> {
                            R.string.enabled
                        }
                    }
                    rowNotify.setText(snoozeText)
                    // Repeats the member lookup to take its role. currentAccount must be set here,
                    // because !! throws and the outer catch would end the update.
                    member = channelObj.members.firstOrNull { it.accountId == NCPCore.getInstance().currentAccount!!.accountId }
                    member?.let {
                        myRole = it.roleObject
                        when {
                            // Permission 5 shows the add-member row and the members card. Without
                            // it, the add row is hidden and the card stays visible only for
                            // groups.
                            myRole?.permissions?.contains(5) == true -> {
                                addMember.visibility = View.VISIBLE
                                cardMembers.visibility = View.VISIBLE
                            }
                            else -> {
                                addMember.visibility = View.GONE
                                cardMembers.visibility = if (channelObj.isGroup) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                            }
                        }
                    }
                    val membItem = toolbar.menu?.findItem(R.id.menu_edit)
                    // The edit menu item follows permission 0; while no role is known, it is
                    // hidden.
                    membItem?.isVisible = myRole?.permissions?.contains(0) == true
                    // Rebuilds the list from the loaded members, so rows appended earlier by
                    // getNext are replaced on each update.
                    participants.clear()
                    participants.addAll(channelObj.members)
                    // Sorting by accountId keeps the row order the same across updates.
                    if (participants.size > 1) {
                        participants.sortBy {
                            it.accountId
                        }
                    }
                    // The adapter is built once around participants. Later calls only notify it,
                    // which is enough because the list instance never changes.
                    if (adapter == null) {
                        adapter = ChatMembersAdapter(participants)
                    }
                    else {
                        adapter?.notifyDataSetChanged()
                    }
                    // Attaches the adapter only once; later updates reuse the one already set.
                    if (chatMembersRv.adapter == null) {
                        chatMembersRv.adapter = adapter
                    }
                    when {
                        // The link row appears only when url is non-empty; otherwise the divider
                        // and the row are both hidden.
                        !TextUtils.isEmpty(channelObj.url) -> {
                            linkLine.visibility = View.VISIBLE
                            linkLyt.visibility = View.VISIBLE
                            when {
                                TextUtils.isEmpty(channelObj.url) -> {
                                    linkTv.setText(R.string.link)
                                    copyGenBtn.setText(R.string.generate_url)
                                    copyGenBtn.setOnClickListener {
                                        when {
                                            ChatUiUtils.isCoreConnected(requireActivity()) -> {
                                                copyGenBtn.visibility = View.GONE
                                                linkProgress.visibility = View.VISIBLE
                                                bag.add(NCPCore.getInstance().chatKit.channel
                                                    .requestChannelUpdate(channelId = channelObj.channelId!!, url = "")
                                                    .subscribe({
                                                        linkProgress.visibility = View.GONE
                                                        copyGenBtn.visibility = View.VISIBLE
                                                    }, {
                                                        linkProgress.visibility = View.GONE
                                                        copyGenBtn.visibility = View.VISIBLE
                                                    }))
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                                }
                                else -> {
                                    // The shown link is the site url from ChatConstants followed
                                    // directly by the channel's url value.
                                    linkTv.text = String.format("%s%s", ChatConstants.getSiteUrl(), channelObj.url)
                                    copyGenBtn.setText(R.string.copy)
                                    // Copies the displayed link, using it as both the clip label
                                    // and the clip text, then shows a toast. Any failure is only
                                    // printed.
                                    copyGenBtn.setOnClickListener {
                                            try {
                                                val clipboard: ClipboardManager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                                val clip: ClipData = ClipData.newPlainText(linkTv.text.toString(), linkTv.text.toString())
                                                clipboard.setPrimaryClip(clip)
                                                ChatUiUtils.toast(requireContext(), R.string.link_copied)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                            }
                        }
                        else -> {
                            linkLine.visibility = View.GONE
                            linkLyt.visibility = View.GONE
                        }
                    }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cleared after the try, so from now on the avatar check relies on lastAvatar, even when
        // this call failed.
        firstOpen = false
    }

    /**
     * Queries the stored messages of this channel with the given type codes and count argument,
     * and shows the number of results as "items (n)" in the default locale. The text is written
     * only while the fragment is added, and errors leave the previous text in place.
     */
    private fun getMediaCount() {
        val channelObj = channel
        when {
            channelObj != null -> {
                bag.add(NCPCore.getInstance().chatKit.message.getChannelMedia(
                    channelObj.id,
                    arrayOf(2, 3, 11),
                    1_000)
                    .subscribe({
                        when {
                            isAdded -> {
                                mediaCountTv.text = String.format(Locale.getDefault(), "%s (%d)", getString(R.string.items), it.size)
                            }
                            else -> {
                            }
                        }
                    }, {
                    }))
            }
            else -> {
            }
        }
    }

    /**
     * Fetches the next page of recipients for the member list. It does nothing when paging has
     * already ended, when the network is down, or when a request is already running. The offset
     * passed is participants.size, so each page starts after the rows already loaded.
     */
    private fun getNext() {
        when {
            allRecipientsShowed -> {
                Log.d(TAG, "getNext: all recipients showed")
                return
            }
            else -> {
            }
        }
        when {
            // Offline, no page is requested and only a debug line is logged; nothing retries until
            // the last row binds again.
            NCPCore.getInstance().network.isConnected -> {
                when {
                    !inProgress -> {
                        val channelObj = channel
                        when {
                            channelObj != null -> {
                                inProgress = true
                                // channelId!! requires the loaded channel to have a server id. The
                                // flag is set before subscribing, so any bind that happens
                                // meanwhile returns early.
                                bag.add(NCPCore.getInstance().chatKit.channel.requestGetRecipients(channelObj.channelId!!, participants.size)
                                    .subscribe({
                                        // Drops recipients already in the list, matched by
                                        // accountId. A page that adds nothing ends paging: for
                                        // example, a page of 3 accounts that are all shown already
                                        // filters down to empty and sets allRecipientsShowed.
                                        var recipients = it.filter { recipient ->
                                            participants.none { member -> member.accountId == recipient.accountId }
                                        }
                                        when {
                                            recipients.isEmpty() -> {
                                                allRecipientsShowed = true
                                            }
                                        }
                                        participants.addAll(recipients)
                                        // Cleared on success before notifying, so a later bind of
                                        // the new last row can request the following page.
                                        inProgress = false
                                        adapter?.notifyDataSetChanged()
                                    }, {
                                        // A failed page only clears the flag, so the next bind of
                                        // the last row tries again.
                                        inProgress = false
                                    }))
                            }
                            else -> {
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {
                Log.d(TAG, "getRecipients: WS not connected")
            }
        }
    }

    /**
     * Handles the contact picker result. For SELECT_CONTACT_REQ with RESULT_OK and data, when the
     * channel is loaded and the core connected, it adds every returned account id as a recipient
     * with a default role and reports any failure. Other request codes, cancels and empty
     * selections do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK && data != null -> {
                when (requestCode) {
                    SELECT_CONTACT_REQ -> {
                        val channelObj = channel
                        when {
                            channelObj != null -> {
                                when {
                                    ChatUiUtils.isCoreConnected(requireActivity()) -> {
                                        // Reads the picked ids under the
                                        // "RESULT_EXTRA_ACCOUNT_IDS" key, which has to match the
                                        // key the picker writes.
                                        val accountIds = data.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")
                                        when {
                                            accountIds != null -> {
                                                // All new recipients share one role name: the group
                                                // default role in a group, and the broadcast default
                                                // role otherwise.
                                                val roleName = if (channelObj.isGroup) PublicChannel.Roles.groupDefault.name else PublicChannel.Roles.broadcastDefault.name
                                                val recipients = accountIds.map {
                                                    PublicChannel.Recipients(it, roleName)
                                                }
                                                when {
                                                    recipients.isNotEmpty() -> {
                                                        progressDialog.show()
                                                        bag.add(NCPCore.getInstance().chatKit.channel.requestChannelUpdate(channelId = channelObj.channelId!!, recipientsAdd = recipients.toTypedArray())
                                                            .subscribe({
                                                                // Success only dismisses the progress dialog. The
                                                                // member list changes only when an update or a page
                                                                // brings the new members in.
                                                                progressDialog.dismiss()
                                                            }, {
                                                                progressDialog.dismiss()
                                                                var errTextId = R.string.error_add_recipients
                                                                // Maps known endpoint error ids to specific messages
                                                                // for a recipient that is already present or a
                                                                // missing permission. Any other error, including a
                                                                // failure that is not an EndpointError, keeps the
                                                                // generic add error.
                                                                when {
                                                                    it is EndpointError -> {
                                                                        when (it.id) {
                                                                            ChatErrors.chatChannelRecipientAlreadyInChannel.code -> {
                                                                                errTextId = R.string.recipient_already_in_channel
                                                                            }
                                                                            ChatErrors.chatChannelNoPermissionToAddRecipients.code -> {
                                                                                errTextId = R.string.no_permission_to_add_recipients
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                ViewUtils.showErrorDialog(requireActivity(), null, getString(errTextId), false)
                                                            }))
                                                    }
                                                    else -> {
                                                    }
                                                }
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                                    else -> {
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Notifies the listener that the chat is gone, then pops the screen; with no listener it only
     * pops.
     */
    fun sendResult() {
        listener?.chatDeleted()
        finish()
    }

    /**
     * Pops the top entry of the activity's support fragment back stack.
     */
    private fun finish() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * Callback that lets the host learn the chat was deleted while this screen was open.
     */
    interface ChatDetailsListener {
        fun chatDeleted()
    }

    /**
     * Binds each member to a RowChannelRecipients row. When the last loaded row binds and
     * recipientsCount says more exist, it asks getNext for the next page. It is inner so that
     * binding can read channel and myRole, open fragments and add to bag.
     */
    inner class ChatMembersAdapter(var memebers: ArrayList<ChannelMemberObject>) : RecyclerView.Adapter<ChatMembersAdapter.ViewHolder>() {
        /**
         * Current account id, captured once when the adapter is built; the !! requires an account
         * to exist at that point.
         */
        private val myAccountId = NCPCore.getInstance().currentAccount!!.accountId

        init {
            // Without stable ids, notifyDataSetChanged rebinds every visible row.
            setHasStableIds(false)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val child = RowChannelRecipients(parent.context)
            return ViewHolder(child)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when {
                // Paging trigger: binding the last position while fewer rows are loaded than
                // recipientsCount. Example: with recipientsCount 120 and 50 rows loaded, binding
                // position 49 calls getNext. channel must be loaded here, because of the !!.
                position + 1 == participants.size -> {
                    when {
                        channel!!.recipientsCount > participants.size -> {
                            getNext()
                        }
                        else -> {
                        }
                    }
                }
                else -> {
                }
            }
            val member = memebers[position]
            val role = member.roleObject
            val accountId = member.accountId
            val row = holder.itemView as RowChannelRecipients
            val account = member.account
            row.nameLyt.showCategory(account)
            when {
                // Offline, the last-seen text is hidden. Online, any state other than OFF reads as
                // online; an offline account shows its last-seen time when one is recorded and
                // nothing otherwise.
                NCPCore.getInstance().network.isConnected -> {
                    when {
                        account.state != PublicProfile.OnlineState.OFF.name -> {
                            row.lastSeenTv.visibility = View.VISIBLE
                            row.lastSeenTv.text = getString(R.string.online)
                        }
                        account.lastSeen > 0L -> {
                            row.lastSeenTv.text = ChatUiUtils.getOnlineText(requireActivity(), account.lastSeen)
                            row.lastSeenTv.visibility = View.VISIBLE
                        }
                        else -> {
                            row.lastSeenTv.visibility = View.GONE
                        }
                    }
                }
                else -> {
                    row.lastSeenTv.visibility = View.GONE
                }
            }
            row.roleTv.visibility = View.VISIBLE
            when {
                // The channel owner is labelled creator whatever its role; every other member
                // shows its role name, which may be null.
                accountId == channel?.ownerId -> {
                    row.roleTv.setText(R.string.creator)
                }
                else -> {
                    row.roleTv.text = role?.name
                }
            }
            row.avatarImg.showAvatar(account, true)
            var name = account.displayName
            when {
                // The "(you)" suffix is added before the empty check, so for the current account
                // the result is never empty.
                myAccountId == accountId -> {
                    name = String.format("%s (%s)", name, getString(R.string.you))
                }
                else -> {
                }
            }
            when {
                // A missing name for any other account falls back to the generic user label.
                name.isNullOrEmpty() -> {
                    name = getString(R.string.user)
                }
                else -> {
                }
            }
            row.nameLyt.nameTv.text = name
            // Tapping your own row opens account editing through the delegate, targeting the
            // fragment_details container. Any other row opens that contact's details.
            row.setOnClickListener {
                when (accountId) {
                    myAccountId -> {
                        ChatUiController.delegate?.editMyAccount(requireActivity() as AppCompatActivity, nexus.appui.R.id.fragment_details)
                    }
                    else -> {
                        pushFragment(ContactDetailsFragment.getInstance(null, accountId, null, null))
                    }
                }
            }
            // Captured so the sheet and dialog titles use the final name, suffix and fallback
            // included.
            val displayName = name
            // Builds the action sheet from two parallel lists: menuItems holds the labels, and
            // actions holds the codes 0 for view, 1 for remove and 2 for the blacklist toggle. The
            // index the sheet returns is looked up in actions. Example: a role with permission 8
            // but not 6 gives labels [view info, blacklist] and codes [0, 2], so picking index 1
            // runs code 2.
            row.setOnLongClickListener {
                when (accountId) {
                    myAccountId -> {
                        ChatUiController.delegate?.editMyAccount(requireActivity() as AppCompatActivity, nexus.appui.R.id.fragment_details)
                    }
                    else -> {
                        val menuItems = ArrayList<SelectMenuItem>()
                        val actions = ArrayList<Int>()
                        actions.add(0)
                        menuItems.add(SelectMenuItem(getString(R.string.view_info), R.drawable.ic_account_circle_black_24dp))
                        when {
                            myRole != null -> {
                                when {
                                    // Permission 6 adds the remove entry. Permission 8 adds a
                                    // single blacklist entry whose label depends on isBlocked.
                                    myRole!!.permissions.contains(6) -> {
                                        menuItems.add(SelectMenuItem(getString(R.string.remove_from_group), R.drawable.ic_remove_circle_black_24dp))
                                        actions.add(1)
                                    }
                                }
                                when {
                                    myRole!!.permissions.contains(8) -> {
                                        when {
                                            member.isBlocked -> {
                                                menuItems.add(SelectMenuItem(getString(R.string.remove_from_blacklist), R.drawable.ic_ban))
                                            }
                                            else -> {
                                                menuItems.add(SelectMenuItem(getString(R.string.add_to_black_list), R.drawable.ic_ban))
                                            }
                                        }
                                        actions.add(2)
                                    }
                                    else -> {
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                        SelectMenuSheet(requireActivity(), displayName, menuItems).showDialog {
                            when (actions[it]) {
                                0 -> {
                                    pushFragment(ContactDetailsFragment.getInstance(null, accountId, null, null))
                                }
                                1 -> {
                                    // Resets the checkbox state so a previous dialog's choice does
                                    // not carry over. The checkbox is offered only with permission
                                    // 8; otherwise addToBlack stays false.
                                    addToBlack = false
                                    val builder = AlertDialog.Builder(requireContext(), Theme.getDialogTheme())
                                    builder.setTitle(String.format("%s %s ?", getString(R.string.delete), displayName))
                                    if (myRole?.permissions?.contains(8) == true) {
                                        val items = arrayOf<CharSequence>(getString(R.string.add_to_black_list))
                                        builder.setMultiChoiceItems(items, booleanArrayOf(addToBlack)) { _, _, b ->
                                            addToBlack = b
                                        }
                                    }
                                    builder.setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss()
                                    }
                                    builder.setPositiveButton(R.string.delete) { _, _ ->
                                        when {
                                            ChatUiUtils.isCoreConnected(requireActivity()) -> {
                                                progressDialog.show()
                                                // Removes only this account and passes the checkbox
                                                // choice as addToBlacklist. The outcome goes to the
                                                // success and error consumers, and channel and its
                                                // server id must both be present.
                                                bag.add(NCPCore.getInstance().chatKit.channel.requestChannelUpdate(channelId = channel!!.channelId!!, recipientsRemove = arrayOf(member.accountId), addToBlacklist = addToBlack)
                                                    .subscribe(RemoveMemberSuccessConsumer(this@ChatDetailsFragment), RemoveMemberErrorConsumer(this@ChatDetailsFragment)))
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                                    builder.create().show()
                                }
                                2 -> {
                                    when {
                                        ChatUiUtils.isCoreConnected(requireActivity()) -> {
                                            progressDialog.show()
                                            when {
                                                // A blocked member is sent as whitelisted and any
                                                // other member as blacklisted, each with its own
                                                // result consumers.
                                                member.isBlocked -> {
                                                    bag.add(NCPCore.getInstance().chatKit.channel.requestChannelUpdate(channelId = channel!!.channelId!!, recipientsWhitelisted = arrayOf(member.accountId))
                                                        .subscribe(BlacklistRemoveSuccessConsumer(this@ChatDetailsFragment), BlacklistUpdateErrorConsumer(this@ChatDetailsFragment)))
                                                }
                                                else -> {
                                                    bag.add(NCPCore.getInstance().chatKit.channel.requestChannelUpdate(channelId = channel!!.channelId!!, recipientsBlacklisted = arrayOf(member.accountId))
                                                        .subscribe(BlacklistAddSuccessConsumer(this@ChatDetailsFragment), BlacklistAddErrorConsumer(this@ChatDetailsFragment)))
                                                }
                                            }
                                        }
                                        else -> {
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
                // Returning true marks the long press as consumed, so the plain click does not
                // also fire.
                true
            }
            // Avatar taps on your own row open the account editor. For other accounts they open
            // the photo viewer, but only when some local or remote image exists. Exceptions are
            // printed.
            row.avatarImg.setOnClickListener {
                try {
                    when (accountId) {
                        myAccountId -> {
                            ChatUiController.delegate?.editMyAccount(requireActivity() as AppCompatActivity, nexus.appui.R.id.fragment_details)
                        }
                        else -> {
                            when {
                                account.localFileName != null || account.localThumbName != null || account.remoteFileId != null -> {
                                    pushFragment(PhotoViewerFragment.instanceForAccount(account.accountId))
                                }
                                else -> {
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // Clears the Glide request on the recycled avatar, so a late load does not land in a
            // row that now shows another member.
            GlideApp.with(requireContext()).clear((holder.itemView as RowChannelRecipients).avatarImg)
        }

        override fun getItemCount() = memebers.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }

    companion object {
        private const val TAG = "ChatDetailsFragment"
        private const val EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID"
        /**
         * Request code that onActivityResult matches for the contact picker.
         */
        const val SELECT_CONTACT_REQ = 1

        /**
         * Creates the fragment for a local channel id. The id travels in the arguments bundle,
         * while the listener is kept only in the field and not in the bundle.
         */
        @JvmStatic
        fun getInstance(localChannelId: String, listener: ChatDetailsListener? = null) = ChatDetailsFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_CHANNEL_ID, localChannelId)
            }
            this.listener = listener
        }
    }
}
