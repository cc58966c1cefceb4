/*
 * Builds a contact details screen entirely in code: a header with back and add/edit buttons, a
 * collapsing app bar with avatar, name, username or online text, status and chat/call/video
 * buttons, and a scrolling area with phone numbers, recent calls and action rows. Arguments
 * written by getBundle decide what loadData asks the view model to load, and LiveData observers on
 * contact, account and channel then fill the views. They also pick the main number and recompute
 * button states through checkPermissions and checkAddBtn. The selected number lives in
 * viewModel.mainNumber and is read by the call, chat, share and delete actions. Sharing starts
 * SelectContactActivity, and onActivityResult either hands a contact card to AddContactMessageTask
 * for a chosen channel or creates a DM and attaches the card there through mediaToShare.
 */
package nexus.chatui.contactdetails

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater

import com.google.android.material.appbar.AppBarLayout

import java.util.ArrayList

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chat.getChatKit
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.adapters.interfaces.OnItemClickListener
import nexus.chatui.bottomsheets.PermissionsUtils
import nexus.chatui.bottomsheets.SnoozeUtils
import nexus.chatui.chatmedia.ChatMediaActivity
import nexus.chatui.contact.AddEditContactActivity
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.helpers.OpenFragmentActivity
import nexus.chatui.helpers.PhotoViewerFragment
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.Dates
import nexus.chatui.utils.PhoneNumUtils
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.RowCallHistory
import nexus.chatui.widgets.rows.ImgWithName
import nexus.chatui.widgets.rows.RowNameWithCategory
import nexus.contact.models.ContactEntityObject
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

internal class ContactDetailsFragment : BaseFragment() {

    companion object {
        const val TAG = "ContactDetailsFragment"


        /**
         * Passes calls as a plain field rather than through the bundle, so it lives only on this
         * instance. If the system recreates the fragment from its arguments, calls is null and no
         * rows are drawn from it.
         */
        fun getInstance(
            contactId: String?, accountId: String?,
            callNumber: String?, channelId: String?,
            calls: List<PublicCall>? = null
        ): ContactDetailsFragment {

            val fragment = ContactDetailsFragment()
            fragment.calls = calls
            fragment.arguments = getBundle(contactId, accountId, callNumber, channelId)
            return fragment
        }

        /**
         * Writes all four keys every time, null values included. Bundle.getString returns null
         * both for a missing key and for a stored null, so loadData treats either case as "not
         * provided".
         */
        @JvmStatic
        fun getBundle(
            contactId: String? = null, accountId: String? = null,
            callNumber: String? = null, channelId: String? = null
        ): Bundle {
            val bundle = Bundle()
            bundle.putString("contactId", contactId)
            bundle.putString("accountId", accountId)
            bundle.putString("callNumber", callNumber)
            bundle.putString("channelId", channelId)
            return bundle
        }
    }

    /**
     * Scoped to this fragment by viewModels(), so contact, account, channel, mainNumber and
     * callNumber survive configuration changes of this fragment.
     */
    internal val viewModel: ContactDetailViewModel by viewModels()

    /**
     * Request code passed to SelectContactActivity by the share row and matched again in
     * onActivityResult.
     */
    private val SELECT_CONTACT = 333

    private lateinit var blockTv: TextView
    private lateinit var nameView: RowNameWithCategory
    private lateinit var statusView: TextView
    private lateinit var usernameView: TextView
    private lateinit var shareTv: TextView
    private lateinit var tvMedia: TextView
    private lateinit var deleteTv: TextView
    private lateinit var tvNotify: TextView

    private lateinit var deleteDv: View
    private lateinit var shareDv: View
    private lateinit var callsTv: TextView
    private lateinit var callDv: View
    private lateinit var chatBtn: ImgWithName
    private lateinit var callBtn: ImgWithName
    private lateinit var videoCallBtn: ImgWithName

    private lateinit var addEditBtn: ImageButton
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var avatarView: AvatarImageView
    private lateinit var buttonsLayout: LinearLayout
    private lateinit var callsLyt: LinearLayout

    // Contacts
    private lateinit var phonesRecyclerAdapter: EntityRecyclerAdapter
    private lateinit var phonesRecyclerView: RecyclerView

    /**
     * Optional call list supplied through getInstance; loadData draws it once with showCalls.
     */
    private var calls: List<PublicCall>? = null
    /**
     * Set only in onActivityResult when a contact card is shared to an account; the success branch
     * of createDm attaches it to the new channel before opening it.
     */
    private var mediaToShare: PublicMessage.MessageMedia.MediaContact? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tf: TransitionInflater = TransitionInflater.from(requireContext())
        enterTransition = tf.inflateTransition(R.transition.slide_right)
    }

    /**
     * The whole view tree is built here in a fixed order, because every lateinit view field must
     * be assigned before loadData, called at the end, registers observers that write to them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val context = requireContext()

        val coordinator = CoordinatorLayout(context)
        coordinator.setBackgroundColor(
            getTheme().getColor("key_mainBackground")
        )
        coordinator.layoutParams = ViewUtils.coordinatMatchMatch()
        // LayoutTransition animates rows as their visibility toggles. A zero start delay for
        // CHANGE_DISAPPEARING makes siblings move right away instead of waiting for the
        // disappearing child's animation.
        coordinator.layoutTransition = LayoutTransition()
        coordinator.layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)

        // Header
        val headLyt = FrameLayout(context)
        // The header is added before the AppBarLayout, so without this translationZ the app bar
        // would draw over the back and add buttons.
        headLyt.translationZ = Theme.dp(10f).toFloat()
        headLyt.setBackgroundColor(Color.TRANSPARENT)
        coordinator.addView(
            headLyt, ViewUtils.coordinatNoDp(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils.getToolbarHeight(context)
            )
        )

        val backBtn = ImageButton(context)
        headLyt.addView(backBtn, ViewUtils.frameWrapWrap(Gravity.START or Gravity.CENTER_VERTICAL))
        backBtn.setImageResource(R.drawable.ic_arrow_back)
        backBtn.setColorFilter(getTheme().getColor("key_primaryColor"))
        backBtn.setPadding(Theme.dp(16f), 0, Theme.dp(16f), 0)
        backBtn.contentDescription = getString(R.string.action_back)
        backBtn.setBackgroundResource(ViewUtils.selectableBorderlessId(requireContext()))
        backBtn.setOnClickListener { finish() }

        addEditBtn = ImageButton(context)
        headLyt.addView(addEditBtn, ViewUtils.frameWrapWrap(Gravity.END or Gravity.CENTER_VERTICAL))
        addEditBtn.setImageResource(R.drawable.ic_add)
        addEditBtn.visibility = View.GONE
        addEditBtn.setColorFilter(getTheme().getColor("key_primaryColor"))
        addEditBtn.setPadding(Theme.dp(16f), 0, Theme.dp(16f), 0)
        addEditBtn.contentDescription = getString(R.string.add)
        addEditBtn.setBackgroundResource(ViewUtils.selectableBorderlessId(requireContext()))
        // Picks Add when no stored contact exists (localId null) or the contact type is
        // "interaction", passing the contact id and account id. Otherwise it picks Edit with only
        // the contact id. Example: a contact with localId "7" and type "phone" opens Edit; the
        // same contact without a localId opens Add. checkAddBtn chooses the icon by the same test.
        addEditBtn.setOnClickListener {
            val contact = viewModel.contact.value?.data
            val account = viewModel.account.value
            if (contact?.localId == null || contact.contactType == "interaction") {
                AddEditContactActivity.getInstance(
                    this, AddEditContactActivity.Action.Add, contact?.id,
                    account?.accountId, null
                )
                return@setOnClickListener
            }

            AddEditContactActivity.getInstance(
                this, AddEditContactActivity.Action.Edit,
                contact.id, null, null
            )
        }

        appBarLayout = AppBarLayout(context)
        appBarLayout.outlineProvider = null
        appBarLayout.setPadding(0, 0, 0, 0)
        val appParams = ViewUtils.coordinatMatchWrap()
        appParams.setMargins(0, 0, 0, 0)
        appParams.behavior = AppBarLayout.Behavior()
        coordinator.addView(appBarLayout, appParams)
        appBarLayout.setBackgroundColor(
            getTheme().getColor("key_actionBar")
        )
        appBarLayout.layoutTransition = LayoutTransition()
        appBarLayout.layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
        appBarLayout.addOnOffsetChangedListener { appBar, verticalOffset ->
            val offsetFactor = (-verticalOffset).toFloat() / appBar.totalScrollRange
            for (child in appBar.children) {
                abs(1 - offsetFactor)
            }
        }

        avatarView = AvatarImageView(context)
        avatarView.background = ViewUtils.getCircle(Color.WHITE)
        avatarView.layoutTransition = LayoutTransition()
        // Opens the photo viewer only once an account has been loaded; a contact without an
        // account does nothing on tap.
        avatarView.setOnClickListener {
            viewModel.account.value?.let { account ->
                pushFragment(PhotoViewerFragment.instanceForAccount(account.accountId))
            }
        }
        var lp = AppBarLayout.LayoutParams(Theme.dp(100f), Theme.dp(100f))
        lp.topMargin = Theme.dp(20f)
        lp.bottomMargin = Theme.dp(10f)
        // The avatar scrolls away as the list scrolls and snaps fully open or closed. The rows
        // below it use scrollFlags 0 and stay in place.
        lp.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        appBarLayout.addView(avatarView, lp)

        nameView = RowNameWithCategory(requireContext(), 18f, 20, 3f)
        nameView.nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        lp = AppBarLayout.LayoutParams(
            AppBarLayout.LayoutParams.WRAP_CONTENT,
            Theme.dp(24f)
        )
        lp.scrollFlags = 0
        lp.gravity = Gravity.CENTER
        appBarLayout.addView(nameView, lp)

        usernameView = TextView(context)
        lp = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, Theme.dp(24f))
        lp.bottomMargin = Theme.dp(2f)
        lp.scrollFlags = 0
        appBarLayout.addView(usernameView, lp)
        usernameView.text = getString(R.string.contact_info)
        usernameView.gravity = Gravity.CENTER
        usernameView.setTextColor(getTheme().getColor("key_rowTextBlack"))
        usernameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        statusView = TextView(context)
        lp = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, Theme.dp(20f))
        lp.scrollFlags = 0
        lp.bottomMargin = Theme.dp(3f)
        appBarLayout.addView(statusView, lp)
        statusView.text = getString(R.string.status)
        statusView.gravity = Gravity.CENTER
        statusView.setTextColor(getTheme().getColor("key_textSecondaryColor"))
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        // Lets the status text shrink from 20sp down to 1sp in 1sp steps, so a long status fits
        // the fixed 20dp row.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            statusView, 1, 20, 1,
            TypedValue.COMPLEX_UNIT_SP
        )

        buttonsLayout = LinearLayout(context)
        buttonsLayout.orientation = LinearLayout.HORIZONTAL
        buttonsLayout.gravity = Gravity.CENTER_HORIZONTAL
        buttonsLayout.layoutTransition = LayoutTransition()
        buttonsLayout.layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
        buttonsLayout.setPadding(0, Theme.dp(10f), 0, Theme.dp(10f))
        lp = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, Theme.dp(76f))
        lp.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
        lp.gravity = Gravity.BOTTOM
        appBarLayout.addView(buttonsLayout, lp)

        chatBtn = ImgWithName(context, Theme.dp(56f))
        buttonsLayout.addView(chatBtn, ViewUtils.linearWrapWrap())
        chatBtn.iconView.setImageResource(R.drawable.ic_chat_new)
        chatBtn.nameTv.text = getString(R.string.chat).lowercase()
        chatBtn.minimumWidth = Theme.dp(80f)
        // Handles three cases. With an account and a channel it opens the message list; with an
        // account but no channel it creates a DM. Without an account it creates a DM from the
        // E.164 form of the main number, and ChannelLoadResultHandler handles the result. With
        // neither an account nor a main number the tap does nothing.
        chatBtn.setOnClickListener {
            viewModel.account.value?.let { account ->
                when (val channel = viewModel.channel.value) {
                    null -> {
                        createDm(account.accountId)
                    }

                    else -> {
                        pushFragment(
                            MessageListFragment.getInstance(
                                requireActivity(), channel.channelId
                            )
                        )
                    }
                }
                return@setOnClickListener
            }

            viewModel.mainNumber?.e164Number()?.let { number ->
                val data = viewModel.createDmByNumber(number)
                data.observe(viewLifecycleOwner, ChannelLoadResultHandler(this, this))
            }
        }

        callBtn = ImgWithName(context, Theme.dp(56f))
        buttonsLayout.addView(callBtn, ViewUtils.linearWrapWrap())
        callBtn.iconView.setImageResource(R.drawable.ic_call_new)
        callBtn.nameTv.text = getString(R.string.call).lowercase()
        callBtn.minimumWidth = Theme.dp(80f)
        // For a registered account with a number, this shows a sheet where position 0 places an
        // in-app peer2peer call and any other position places a peer2PSDN call to the number. A
        // registered account with no number calls peer2peer directly. An unregistered account, or
        // no account at all, places a peer2PSDN call only when a number exists. Example: an
        // unregistered account with main number +15550100 goes straight to a PSDN call, with no
        // sheet.
        callBtn.setDebounceClickListener {
            val number = viewModel.mainNumber?.e164Number()
            viewModel.account.value?.let { account ->
                if (account.isRegistered) {
                    if (number != null) {
                        val items = ArrayList<SelectMenuItem>()
                        items.add(
                            SelectMenuItem(
                                String.format(
                                    getString(R.string.call_to_app),
                                    NCPCore.applicationName
                                )
                            )
                        )
                        items.add(SelectMenuItem(getString(R.string.call_to_gsm)))

                        SelectMenuSheet(
                            requireActivity(),
                            PhoneNumUtils.getNumberToDisplay(number), items
                        ).showDialog { position ->
                            if (0 == position) {
                                call(PublicCall.CallType.peer2peer, account, null, false)
                            } else call(PublicCall.CallType.peer2PSDN, null, number, false)
                        }

                    } else call(PublicCall.CallType.peer2peer, account, null, false)

                } else {
                    if (number != null) call(PublicCall.CallType.peer2PSDN, null, number, false)
                }
                return@setDebounceClickListener
            }
            if (number != null) call(PublicCall.CallType.peer2PSDN, null, number, false)
        }

        videoCallBtn = ImgWithName(context, Theme.dp(56f))
        buttonsLayout.addView(videoCallBtn, ViewUtils.linearWrapWrap())
        videoCallBtn.iconView.setImageResource(R.drawable.ic_video_call_new)
        videoCallBtn.nameTv.text = getString(R.string.video).lowercase()
        videoCallBtn.isActive = false
        videoCallBtn.minimumWidth = Theme.dp(80f)
        // Places a video call only when an account is loaded; otherwise the tap does nothing.
        videoCallBtn.setOnClickListener {
            viewModel.account.value?.let { account ->
                call(PublicCall.CallType.peer2peer, account, null, true)
            }
        }

        var dv = View(context)
        dv.background = ViewUtils.getDivider()
        lp = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, 1)
        lp.setMargins(Theme.dp(20f), 0, Theme.dp(20f), 0)
        lp.scrollFlags = 0
        appBarLayout.addView(dv, lp)

        val nestedScrollView = NestedScrollView(context)
        nestedScrollView.isVerticalScrollBarEnabled = false
        // Fill-viewport stretches the content to the screen height. ScrollingViewBehavior places
        // the scroll view below the app bar and links their scrolling.
        nestedScrollView.isFillViewport = true
        val sLp = ViewUtils.coordinatMatchMatch()
        sLp.behavior = AppBarLayout.ScrollingViewBehavior(context, null)
        coordinator.addView(nestedScrollView, sLp)

        val scrollContent = LinearLayout(context)
        scrollContent.orientation = LinearLayout.VERTICAL
        nestedScrollView.addView(scrollContent, ViewUtils.frameMatchMatch())

        // All cards share these params: 20dp margins on the left, top and right, and none at the
        // bottom.
        val btnLp = ViewUtils.linearMatchWrap()
        btnLp.setMargins(Theme.dp(20f), Theme.dp(20f), Theme.dp(20f), 0)

        phonesRecyclerAdapter = EntityRecyclerAdapter(
            requireActivity(),
            emptyList<Any>(),
            object : OnItemClickListener<Any> {
                // The adapter can hold ContactEntityObject items (from a contact) or PhoneInfo
                // items (from an account), so both are mapped to a number and anything else is
                // ignored. Storing the number in mainNumber makes later call, chat and share
                // actions use the tapped number.
                override fun onItemClick(item: Any, position: Int, actionName: String?) {
                    val number =  when(item){
                        is ContactEntityObject -> item.value
                        is PublicProfile.PhoneInfo -> item.number
                        else -> return
                    }
                    phonesRecyclerAdapter.setSelectedNumber(number)
                    viewModel.mainNumber = number
                }

                override fun onItemLongClick(item: Any, position: Int) = Unit
            }
        )

        phonesRecyclerView = RecyclerView(context)
        phonesRecyclerView.background =
            ViewUtils.getRect(getTheme().getColor("key_blockView"), Theme.dp(10f))
        phonesRecyclerView.layoutManager = LinearLayoutManager(context)
        phonesRecyclerView.addItemDecoration(SpaceItemDecoration(Theme.dp(20f)))
        phonesRecyclerView.adapter = phonesRecyclerAdapter
        // Nested scrolling is off, so the list is laid out at full height inside the
        // NestedScrollView and scrolls with the page.
        phonesRecyclerView.isNestedScrollingEnabled = false
        scrollContent.addView(phonesRecyclerView, btnLp)

        callsLyt = LinearLayout(context)
        callsLyt.background =
            ViewUtils.getRect(getTheme().getColor("key_blockView"), Theme.dp(10f))
        callsLyt.orientation = LinearLayout.VERTICAL
        callsLyt.visibility = View.GONE
        scrollContent.addView(callsLyt, btnLp)

        // 1px divider indented 15dp on the left, matching the rows' left padding.
        val dvLp = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f)
        dvLp.setMargins(Theme.dp(15f), 0, 0, 0)

        val shareLyt = LinearLayout(context)
        shareLyt.background =
            ViewUtils.getRect(getTheme().getColor("key_blockView"), Theme.dp(10f))
        shareLyt.orientation = LinearLayout.VERTICAL
        scrollContent.addView(shareLyt, btnLp)

        callsTv = TextView(context)
        callsTv.setText(R.string.call_history)
        callsTv.textSize = 17f
        callsTv.setPadding(Theme.dp(15f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        callsTv.setBackgroundResource(ViewUtils.selectableResId(context))
        callsTv.isClickable = true
        callsTv.isFocusable = true
        callsTv.visibility = View.GONE
        callsTv.setTextColor(getTheme().getColor("key_primaryColor"))
        shareLyt.addView(callsTv, ViewUtils.linearMatchWrap())
        // Opens the history only once an account id is known, and only if a delegate is set.
        callsTv.setOnClickListener {
            viewModel.account.value?.accountId?.let { accountId ->
                ChatUiController.delegate?.openCallHistory(requireActivity(), accountId, null)
            }
        }

        callDv = View(context)
        callDv.visibility = View.GONE
        callDv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))
        shareLyt.addView(callDv, dvLp)

        shareTv = TextView(context)
        shareTv.setText(R.string.share_contact)
        shareTv.textSize = 17f
        shareTv.setPadding(Theme.dp(15f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        shareTv.setBackgroundResource(ViewUtils.selectableResId(context))
        shareTv.isClickable = true
        shareTv.isFocusable = true
        shareTv.visibility = View.GONE
        shareTv.setTextColor(getTheme().getColor("key_primaryColor"))
        shareLyt.addView(shareTv, ViewUtils.linearMatchWrap())
        // Starts the picker only once a contact is loaded; the answer returns to onActivityResult
        // under SELECT_CONTACT.
        shareTv.setOnClickListener {
            viewModel.contact.value?.data?.let {
                SelectContactActivity.getInstance(
                    this, SelectContactActivity.Action.Share,
                    null, null, SELECT_CONTACT
                )
            }
        }

        shareDv = View(context)
        shareDv.visibility = View.GONE
        shareDv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))
        shareLyt.addView(shareDv, dvLp)

        tvMedia = TextView(context)
        tvMedia.setText(R.string.shared_media)
        tvMedia.textSize = 17f
        tvMedia.setPadding(Theme.dp(15f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        tvMedia.setBackgroundResource(ViewUtils.selectableResId(context))
        tvMedia.isClickable = true
        tvMedia.isFocusable = true
        tvMedia.setTextColor(getTheme().getColor("key_primaryColor"))
        shareLyt.addView(tvMedia, ViewUtils.linearMatchWrap())
        tvMedia.setOnClickListener {
            ChatMediaActivity.getInstance(requireActivity(), viewModel.channel.value?.id ?: "")
        }

        dv = View(context)
        dv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))
        shareLyt.addView(dv, dvLp)

        tvNotify = TextView(context)
        tvNotify.setText(R.string.notifications)
        tvNotify.textSize = 17f
        tvNotify.setPadding(Theme.dp(15f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        tvNotify.setBackgroundResource(ViewUtils.selectableResId(context))
        tvNotify.isClickable = true
        tvNotify.isFocusable = true
        tvNotify.setTextColor(getTheme().getColor("key_primaryColor"))
        shareLyt.addView(tvNotify, ViewUtils.linearMatchWrap())
        // Shows the snooze dialog when at least one of channel or account is known; either one may
        // still be null.
        tvNotify.setOnClickListener {
            val channel = viewModel.channel.value
            val account = viewModel.account.value
            if (channel != null || account != null) {
                SnoozeUtils.getInstance(requireActivity())
                    .showDialog(channel, account?.accountId)
            }
        }

        val blockLyt = LinearLayout(context)
        blockLyt.orientation = LinearLayout.VERTICAL
        blockLyt.background =
            ViewUtils.getRect(getTheme().getColor("key_blockView"), Theme.dp(10f))
        scrollContent.addView(blockLyt, btnLp)

        blockTv = TextView(context)
        blockTv.setText(R.string.block_user)
        blockTv.textSize = 17f
        blockTv.setPadding(Theme.dp(15f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        blockTv.setBackgroundResource(ViewUtils.selectableResId(context))
        blockTv.isClickable = true
        blockTv.isFocusable = true
        blockTv.setTextColor(Color.RED)
        blockLyt.addView(blockTv, ViewUtils.linearMatchWrap())
        // Changes permissions only when an account is loaded, passing the channel even when it is
        // null.
        blockTv.setOnClickListener { _ ->
            val channel = viewModel.channel.value
            val account = viewModel.account.value
            if (account != null) {
                PermissionsUtils.getInstance(requireActivity())
                    .updatePermissions(account, channel, null)
            } else {
                viewModel.mainNumber
            }
        }

        deleteDv = View(context)
        deleteDv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))
        blockLyt.addView(deleteDv, dvLp)
        deleteDv.visibility = View.GONE

        deleteTv = TextView(context)
        deleteTv.setText(R.string.delete_contact)
        deleteTv.textSize = 17f
        deleteTv.setPadding(Theme.dp(15f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
        deleteTv.setBackgroundResource(ViewUtils.selectableResId(context))
        deleteTv.isClickable = true
        deleteTv.isFocusable = true
        deleteTv.visibility = View.GONE
        deleteTv.setTextColor(Color.RED)
        blockLyt.addView(deleteTv, ViewUtils.linearMatchWrap())
        // Works only for stored contacts that have a localId. After the user confirms, a new
        // deletion request starts and ContactDeletionResultHandler observes its result.
        deleteTv.setOnClickListener {
            viewModel.contact.value?.data?.localId?.let { localId ->
                ViewUtils.getAlertDialog(
                    requireContext(), getString(R.string.delete),
                    getString(R.string.delete_contact_text)
                ).setPositiveButton(getString(R.string.delete)) { _, _ ->
                    val data = viewModel.deleteContact(localId)
                    data.observe(viewLifecycleOwner, ContactDeletionResultHandler(this))
                }.create()
                    .show()
            }
        }

        // Called last so that every view exists before the observers fire. The back callback is
        // bound to viewLifecycleOwner, so it is removed with the view, and it routes system back
        // through the same finish as the back button.
        loadData()
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            }
        )
        return coordinator
    }

    /**
     * Registers the three observers first and only then starts loads, so no emission is missed. A
     * contactId loads the contact. An accountId loads the account and, when no contactId was
     * given, the contact linked to that account. A callNumber is stored on the view model. A
     * channelId loads both the channel and its call history. Example: arguments with only
     * accountId "a1" lead to loadAccount("a1") and loadContactWithAccountId("a1").
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun loadData() {
        viewModel.contact.observe(viewLifecycleOwner) {
            when (it.status) {
                // Ignores a success that carries no data, so the views keep whatever the account
                // observer last set.
                Resource.Status.SUCCESS -> {
                    it.data ?: return@observe
                    val contact = it.data
                    val accId = arguments?.getString("accountId")
                    phonesRecyclerAdapter.updateEntities(contact.entities)

                    // Without an accountId argument, entities are sorted with
                    // EntityLabelDescendingComparator and the first phone entity is taken. With
                    // one, the number tied to that account is looked up instead. When nothing is
                    // found, mainNumber keeps its earlier value.
                    val mainNumber = if (accId == null) {
                        contact.entities.sortedWith(EntityLabelDescendingComparator())
                            .firstOrNull { it.eType == "phone" }
                    } else {
                        contact.findNumber(accId)
                    }

                    if (mainNumber != null) {
                        viewModel.mainNumber = mainNumber.value
                        phonesRecyclerAdapter.setSelectedNumber(mainNumber.value)
                    }

                    var name: CharSequence = it.data.displayName
                    // An empty display name falls back to the readable form of mainNumber. If
                    // there is no number either, the generic user string is shown.
                    if (name.isEmpty()) {
                        name = viewModel.mainNumber?.toDisplayNumber()
                            ?: getString(R.string.user)
                    }
                    nameView.nameTv.text = name

                    // Only when no accountId was passed does the contact fill the avatar and
                    // header texts; otherwise the account observer owns them.
                    if (arguments?.getString("accountId") == null) {
                        statusView.text = null
                        usernameView.text = getString(R.string.contact_info)
                        avatarView.showAvatar(it.data, true)
                    }

                    // A loaded contact always enables delete and share; an error only hides delete
                    // and leaves share as it was.
                    deleteDv.visibility = View.VISIBLE
                    deleteTv.visibility = View.VISIBLE

                    shareTv.visibility = View.VISIBLE
                    shareDv.visibility = View.VISIBLE

                    checkAddBtn()
                }

                Resource.Status.ERROR -> {
                    deleteDv.visibility = View.GONE
                    deleteTv.visibility = View.GONE
                }

                else -> {}
            }
        }

        // Whichever of the contact and account observers runs last can overwrite mainNumber and
        // the name, so both repeat the number selection for their own source.
        viewModel.account.observe(viewLifecycleOwner) { account ->
            if (account != null) {
                blockTv.visibility = View.VISIBLE
                avatarView.showAvatar(account, true)
                nameView.showCategory(account)

                if (account.isRegistered) {
                    videoCallBtn.isActive = true

                    // UserName
                    val onlineText = if (account.state == PublicProfile.OnlineState.OFF.name) {
                        ChatUiUtils.getOnlineText(requireContext(), account.lastSeen)
                    } else {
                        getString(R.string.online)
                    }

                    if (!TextUtils.isEmpty(account.userName)) {
                        usernameView.text =
                            String.format("@%s %s", account.userName, onlineText).trim()
                    } else {
                        usernameView.text = onlineText
                    }

                } else {
                    videoCallBtn.isActive = false
                    usernameView.text = getString(R.string.contact_info)
                }

                statusView.text = account.statusText
                statusView.visibility =
                    if (TextUtils.isEmpty(account.statusText)) View.GONE else View.VISIBLE

                // When no contact is loaded yet, the account supplies the name and phone list, and
                // the first phone after sorting with PhoneInfoTypeComparator becomes the main
                // number. When a contact exists, only its number tied to this account is selected.
                if (viewModel.contact.value?.data == null) {
                    nameView.nameTv.text = account.displayName ?: getString(R.string.user)
                    phonesRecyclerAdapter.updateEntities(account.phones.toList())
                    account.phones
                        .sortedWith(PhoneInfoTypeComparator()).firstOrNull()?.let {
                            viewModel.mainNumber = it.number
                            phonesRecyclerAdapter.setSelectedNumber(it.number)
                        }
                } else {
                    viewModel.contact.value?.data?.findNumber(account.accountId)?.let {
                        viewModel.mainNumber = it.value
                        phonesRecyclerAdapter.setSelectedNumber(it.value)
                    }
                }

                // A deleted account disables chat and video, and leaves call active only if a main
                // number exists. checkPermissions recomputes these three buttons whenever the
                // channel emits.
                if (account.isDeleted) {
                    videoCallBtn.isActive = false
                    callBtn.isActive = viewModel.mainNumber != null
                    chatBtn.isActive = false
                    nameView.nameTv.text = getString(R.string.deleted_account)
                }

                checkAddBtn()

            } else {
                blockTv.visibility = View.GONE
                videoCallBtn.isActive = false
                avatarView.image.setImageResource(R.drawable.ic_avatar)
                avatarView.state.visibility = View.GONE
                nameView.categoryImg.visibility = View.GONE
                statusView.text = null
                statusView.visibility = View.GONE
                usernameView.text = getString(R.string.contact_info)
            }
        }

        // Each channel emission reloads call history for its id, which may be null, and recomputes
        // which buttons are active.
        viewModel.channel.observe(viewLifecycleOwner) {
            viewModel.loadCallHistory(it?.channelId)
            checkPermissions()
        }

        arguments?.getString("contactId")?.let {
            viewModel.loadContact(it)
        }

        arguments?.getString("accountId")?.let {
            viewModel.loadAccount(it)

            if (arguments?.getString("contactId") == null) {
                viewModel.loadContactWithAccountId(it)
            }
        }

        arguments?.getString("callNumber")?.let {
            viewModel.callNumber = it
        }

        arguments?.getString("channelId")?.let {
            viewModel.loadChannel(it)
            viewModel.loadCallHistory(it)
        }

        // A list passed through getInstance is drawn at once, apart from any history the view
        // model loads.
        calls?.let { showCalls(it) }
    }

    /**
     * Clears old rows first, so calling this again replaces the section instead of appending to
     * it. At most five calls are drawn. A divider follows each row whose index is below the list's
     * last index. A row shows its date only when the date differs from the row before: calls on
     * days A, A, B get headers on rows 1 and 3. An empty list hides the whole section and its row
     * and divider in the share card.
     */
    private fun showCalls(calls: List<PublicCall>) {
        callsLyt.removeAllViews()
        if (calls.isNotEmpty()) {
            callsLyt.visibility = View.VISIBLE
            callsTv.visibility = View.VISIBLE
            callDv.visibility = View.VISIBLE

            var i = 0
            var lastDate: String? = null
            for (call in calls) {
                if (i == 5) break

                val callRow = RowCallHistory(requireContext())
                callsLyt.addView(callRow, ViewUtils.linearMatchWrap())
                if (i < calls.size - 1) {
                    val line = View(requireContext())
                    line.setBackgroundColor(getTheme().getColor("key_dividerGrey"))
                    callsLyt.addView(line, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))
                }

                callRow.showCall(call)
                val date = Dates.formatChatActionDate(call.startedAt.toLong())
                if (null == lastDate || lastDate != date) {
                    lastDate = date
                    callRow.dateTv.visibility = View.VISIBLE
                    callRow.dateTv.text = date
                }

                callRow.setOnLongClickListener { false }
                callRow.setDebounceClickListener(CallClickHandler(call, this))
                i++
            }
            return
        }
        callsLyt.visibility = View.GONE
        callsTv.visibility = View.GONE
        callDv.visibility = View.GONE
    }

    /**
     * Attaches the current channel id when a channel is loaded. The call is passed to the
     * controller delegate, and nothing happens when no delegate is set.
     */
    internal fun call(
        type: PublicCall.CallType,
        account: AccountObject?,
        number: String?,
        video: Boolean
    ) {
        val channelId = viewModel.channel.value?.channelId
        ChatUiController.delegate?.createCall(
            requireActivity(), type, video, account,
            number, channelId, false
        )
    }

    /**
     * With a channel, messaging is allowed if its permission list contains 1 or 12, and calling if
     * it contains 10; without a channel both start as allowed. Video needs a registered account
     * plus the call permission. Voice also needs a main number or a loaded account that is not
     * deleted. Chat, when there is no channel, depends only on the account not being deleted, and
     * a null account counts as not deleted. Example: no channel, no account and no number leaves
     * video and call off and chat on.
     */
    private fun checkPermissions() {
        // account allow
        val accountCall = viewModel.account.value?.isRegistered == true
        var call = true
        var message = true

        if (viewModel.channel.value != null) {
            message = viewModel.channel.value?.permissions
                ?.contains(1) == true
            if (!message) message = viewModel.channel.value?.permissions
                ?.contains(12) == true

            call = viewModel.channel.value?.permissions
                ?.contains(10) == true
        }

        videoCallBtn.isActive = accountCall && call
        call = call && (viewModel.mainNumber != null ||
                viewModel.account.value?.isDeleted == false)
        callBtn.isActive = call

        var dm = message
        if (viewModel.channel.value == null) {
            dm = viewModel.account.value?.isDeleted != true
        }
        chatBtn.isActive = dm
    }

    /**
     * A shared card needs an OK result, result data and a main number, with names taken from the
     * loaded contact if any. A returned channel id takes priority and ends handling. Otherwise the
     * first of the returned account ids gets a new DM that carries the card through mediaToShare.
     * For request code 996, an OK result closes the screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            SELECT_CONTACT -> {
                if (Activity.RESULT_OK != resultCode || null == data) return
                val number = viewModel.mainNumber ?: return

                var fName: String? = null
                var lName: String? = null

                val contact = viewModel.contact.value?.data
                if (contact != null) {
                    fName = contact.firstName
                    lName = contact.lastName
                }

                val media = PublicMessage.MessageMedia.MediaContact(
                    number.e164Number(), firstName = fName, lastName = lName
                )

                data.getStringExtra(SelectContactActivity.RESULT_EXTRA_CHANNEL_ID)?.let { channelId ->
                    CoroutineScope(Dispatchers.IO).launch {
                        AddContactMessageTask(channelId, media).addContact()
                    }
                    return
                }

                data.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")?.let {
                    if (it.isNotEmpty()) {
                        mediaToShare = media
                        createDm(it.first())
                    }
                }
            }
            996 -> if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
    }

    /**
     * Returns silently when the core is not connected. Each call starts a new request and observes
     * its LiveData for the view's lifetime. LOADING shows the progress dialog. SUCCESS dismisses
     * it, attaches any pending shared card to the channel and opens the message list. ERROR
     * dismisses it and shows a retry error.
     */
    private fun createDm(accountId: String) {
        if (!ChatUiUtils.isCoreConnected(requireActivity())) return
        val data = viewModel.createDm(accountId)

        data.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    progressDialog.dismiss()

                    it.data?.let { channel ->
                        mediaToShare?.let { media ->
                            getChatKit(NCPCore.getInstance())
                                .message.addContactMessage(channel.id, media)
                        }

                        pushFragment(
                            MessageListFragment.getInstance(
                                requireActivity(), channel.channelId
                            )
                        )
                    }
                }
                Resource.Status.LOADING -> progressDialog.show()
                Resource.Status.ERROR -> {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(
                        requireActivity(),
                        getString(R.string.error),
                        getString(R.string.request_error_repeat),
                        false
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * The icon follows the same add-versus-edit test as the button's click handler. The button
     * shows only when the contact has at least one phone entity or the account lists any phone.
     * Example: a contact with two phone entities and one email gives pc = 2, so the button shows;
     * no contact and no account gives 0 and 0, so it hides.
     */
    private fun checkAddBtn() {
        val contact = viewModel.contact.value?.data
        val account = viewModel.account.value
        addEditBtn.setImageResource(
            if (contact?.localId == null || contact.contactType == "interaction") {
                R.drawable.ic_add
            } else {
                R.drawable.ic_edit
            }
        )

        val pc = contact?.entities?.count {
            it.eType == "phone"
        } ?: 0

        val ac = account?.phones?.size ?: 0
        addEditBtn.visibility = if (pc > 0 || ac > 0) {
            View.VISIBLE
        } else View.GONE
    }

    /**
     * Inside OpenFragmentActivity this fragment is the whole screen, so the activity is closed;
     * otherwise only this fragment is popped off the back stack.
     */
    internal fun finish() {
        if (activity is OpenFragmentActivity) {
            activity?.finish()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }
}
