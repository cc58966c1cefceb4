/*
 * Shows which recipients of a chat message have seen it, on a screen built in code rather than
 * from a layout file. getInstance packs the channel id, message id and recipient count into
 * arguments, and onCreateView reads them back. If the core is connected and a channel id is
 * present, it requests the per-account statuses, drops the current account and stores the result
 * in accounts. UsersAdapter reads that shared map by position, and the card's count row shows how
 * many of the other recipients reached the seen status. The single request subscription lives in
 * bag and is cleared in onDestroy.
 */
package nexus.chatui.chat

import android.animation.LayoutTransition
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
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
import nexus.appui.utils.ViewUtils
import nexus.chat.chatKit
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.rows.RowChannelRecipients
import nexus.chatui.widgets.rows.RowChatDetailsItem
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

class MessageInfoFragment : BaseFragment() {
    /**
     * Holds the seen-accounts request; it is cleared only in onDestroy, so the subscription
     * outlives a destroyed view until the fragment itself goes.
     */
    private val bag = CompositeDisposable()
    /**
     * Maps each recipient account to a message status ordinal; it stays empty until the response
     * arrives, and the adapter relies on its key order for row positions.
     */
    private var accounts = emptyMap<AccountObject, Int>()
    private lateinit var textInfo: TextView
    private lateinit var rowCount: RowChatDetailsItem
    /**
     * Nullable because it is created only in onCreateView; the response callback reaches it
     * through a safe call.
     */
    private var adapter: UsersAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Slides the screen in from the right when it is shown.
        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootLyt = LinearLayout(context)
        rootLyt.orientation = LinearLayout.VERTICAL
        rootLyt.layoutTransition = LayoutTransition()

        val toolbar = MaterialToolbar(requireContext())
        rootLyt.addView(toolbar, ViewUtils.frameMatchWrap())
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setSubtitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
        toolbar.elevation = Theme.dp(5.0f).toFloat()
        toolbar.setTitle(R.string.info)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.navigationIcon?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
        toolbar.setNavigationOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        val contentLyt = FrameLayout(requireContext())
        contentLyt.layoutParams = ViewUtils.frameMatchMatch()
        // The card and the empty-state text share this FrameLayout, so the centred text is drawn
        // over the same area as the card.
        rootLyt.addView(contentLyt, ViewUtils.linearMatchMatch())
        contentLyt.setBackgroundColor(theme.getColor("key_mainBackground"))

        val cardInfo = CardView(requireContext())
        val params = ViewUtils.frameMatchWrap()
        params.setMargins(ViewUtils.getCardMargin(), Theme.dp(20f), ViewUtils.getCardMargin(), 0)
        contentLyt.addView(cardInfo, params)
        cardInfo.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardInfo.setCardElevation(Theme.dp(1f).toFloat())
        cardInfo.radius = ViewUtils.getCardRadius()

        val cardLyt = LinearLayout(requireContext())
        cardInfo.addView(cardLyt, ViewUtils.cardMatchWrap())
        cardLyt.orientation = LinearLayout.VERTICAL

        rowCount = RowChatDetailsItem(requireContext())
        cardLyt.addView(rowCount, ViewUtils.linearMatchWrap())
        rowCount.setName(R.string.viewed)
        // The arrow is hidden and the background removed, since this row only displays the count
        // and has no click action.
        rowCount.arrow.visibility = View.GONE
        rowCount.setBackground(null)
        rowCount.setImage(R.drawable.ic_seen_count)

        val v = View(requireContext())
        v.setBackgroundColor(theme.getColor("key_dividerGrey"))
        val vLp = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Theme.dp(1f))
        vLp.setMargins(0, 0, 0, Theme.dp(5f))
        // A 1dp divider with a 5dp gap below it, separating the count row from the recipient list.
        cardLyt.addView(v, vLp)

        val recyclerView = RecyclerView(requireContext())
        cardLyt.addView(recyclerView, ViewUtils.linearMatchWrap())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = UsersAdapter()
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(SpaceItemDecoration(Theme.dp(75f)))

        textInfo = TextView(requireContext())
        contentLyt.addView(textInfo, ViewUtils.frameMatchWrap(Gravity.CENTER))
        textInfo.setText(R.string.not_seen_users)
        textInfo.gravity = Gravity.CENTER
        textInfo.setTextColor(theme.getColor("key_rowTextBlack"))
        textInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // Stays hidden until a response reports that no other recipient is listed.
        textInfo.visibility = View.GONE

        // When the core is not connected, no request is made and the count row is left without any
        // text.
        if (ChatUiUtils.isCoreConnected(requireActivity())) {
            val channelId = arguments?.getString(CHANNEL_ID)
            // Missing arguments fall back to 0, which also covers a null arguments bundle.
            val msgId = arguments?.getLong(MSG_ID, 0L) ?: 0L
            val count = arguments?.getInt(RECIPIENTS_COUNT, 0) ?: 0
            // Placeholder until the response arrives, formatted with zero seen and the raw
            // recipient count.
            rowCount.setText(String.format(
                Locale.getDefault(),
                getString(R.string.d_of_d),
                0,
                count))
            // Without a channel id nothing is requested, so neither the list nor the empty-state
            // text is ever shown.
            channelId?.let {
                // Dismissed in both the success and the error callback.
                progressDialog.show()
                bag.add(NCPCore.getInstance().chatKit.message.requestMessageSeenAccounts(channelId, msgId).subscribe({
                    progressDialog.dismiss()
                    // The current account is not listed among the recipients
                    accounts = it.filter { mentionedAcc ->
                        mentionedAcc.key.accountId != NCPCore.getInstance().currentAccount?.accountId
                    }
                    // Counts every status whose ordinal is SEEN's or higher; for example, statuses
                    // with ordinals SEEN, SEEN+1 and one below SEEN give 2.
                    var seenCount = 0
                    accounts.values.forEach {
                        if (it >= PublicMessage.MessageStatus.SEEN.ordinal) {
                            seenCount++
                        }
                    }
                    // The denominator drops one for the current account, which the filter removed;
                    // for example, a count of 5 shows "n of 4", while 0 stays 0 instead of
                    // becoming -1.
                    rowCount.setText(String.format(
                        Locale.getDefault(),
                        getString(R.string.d_of_d),
                        seenCount,
                        if (count > 0) (count - 1) else count))
                    // An empty map needs no refresh because the adapter already reports zero
                    // items; only the empty-state text changes.
                    if (accounts.isNotEmpty()) {
                        adapter?.notifyDataSetChanged()
                        textInfo.visibility = View.GONE
                    } else {
                        textInfo.visibility = View.VISIBLE
                    }
                }, {
                    progressDialog.dismiss()
                    // The final false is passed straight through to ViewUtils.showErrorDialog, and
                    // the screen stays open behind the dialog.
                    ViewUtils.showErrorDialog(requireActivity(), getString(R.string.error),
                        getString(R.string.error_show_info_msg), false)
                }))
            }
        }
        activity?.onBackPressedDispatcher?.let {
            // Registered against viewLifecycleOwner, so the callback is removed when the view is
            // destroyed, and pressing back pops this fragment.
            it.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    activity?.supportFragmentManager?.popBackStack()
                }
            })
        }
        return rootLyt
    }

    override fun onDestroy() {
        // Disposes the pending request so its callbacks no longer run.
        bag.clear()
        super.onDestroy()
    }

    /**
     * A bare holder; each row is read back by casting itemView to RowChannelRecipients.
     */
    inner class UserHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class UsersAdapter : RecyclerView.Adapter<UserHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserHolder {
            val view = RowChannelRecipients(requireContext())
            return UserHolder(view)
        }

        override fun onBindViewHolder(holder: UserHolder, position: Int) {
            // Rebuilds the key list on every bind, so each position maps to the accounts map's
            // iteration order.
            val account = accounts.keys.toList()[position]
            val rowContact = holder.itemView as RowChannelRecipients
            rowContact.nameLyt.showCategory(account)
            // The current account's row is labelled with the "you" string followed by its display
            // name in brackets.
            if (NCPCore.getInstance().currentAccount?.accountId == account.accountId) {
                rowContact.nameLyt.nameTv.text =
                    String.format("%s (%s)", getString(R.string.you), account.displayName)
            } else {
                rowContact.nameLyt.nameTv.text = account.displayName
            }
            rowContact.avatarImg.showAvatar(account, true, true)
            rowContact.lastSeenTv.visibility = View.VISIBLE
            // Only an ordinal exactly equal to SEEN shows the seen label; every other value,
            // including ordinals above SEEN that the count row counts as seen, shows delivered.
            when (accounts[account]) {
                PublicMessage.MessageStatus.SEEN.ordinal -> {
                    rowContact.lastSeenTv.setText(R.string.seen)
                }
                else -> {
                    rowContact.lastSeenTv.setText(R.string.delivered)
                }
            }
            // A tap on your own row opens account editing through the delegate, shown in the
            // fragment_details container; any other row pushes contact details for that account
            // id. If the delegate is null, nothing happens, and any exception is printed and
            // swallowed.
            rowContact.setOnClickListener {
                try {
                    if (NCPCore.getInstance().currentAccount?.accountId == account.accountId) {
                        ChatUiController.delegate?.editMyAccount(
                            requireActivity() as AppCompatActivity, nexus.appui.R.id.fragment_details)
                    } else {
                        pushFragment(ContactDetailsFragment.getInstance(
                            null, account.accountId, null, null))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            // Tracks the current accounts map, which is replaced wholesale when the response
            // arrives.
            return accounts.size
        }
    }

    companion object {
        /**
         * The fully qualified class name, usable as a fragment transaction tag.
         */
        val TAG: String = MessageInfoFragment::class.java.name
        const val CHANNEL_ID = "CHANNEL_ID"
        const val MSG_ID = "MSG_ID"
        const val RECIPIENTS_COUNT = "RECIPIENTS_COUNT"

        /**
         * recipientsCount should include the current account, since onCreateView subtracts one
         * from it after the response arrives.
         */
        fun getInstance(channelId: String, messageId: Long, recipientsCount: Int): MessageInfoFragment {
            val b = Bundle()
            b.putString(CHANNEL_ID, channelId)
            b.putLong(MSG_ID, messageId)
            b.putInt(RECIPIENTS_COUNT, recipientsCount)
            val f = MessageInfoFragment()
            f.arguments = b
            return f
        }
    }
}
