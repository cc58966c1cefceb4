package us.jalrelin.app.ui.profile

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import java.util.Locale
import nexus.appui.Theme
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.SelectMenuListener
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.ui.profile.ProfilePlansFragment
import nexus.chat.getChatKit
import nexus.chatui.helpers.PhotoViewerFragment
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.rows.RowNameWithCategory
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.controllers.session
import nexus.core.controllers.system
import nexus.core.methods.system.ExporterWrite
import nexus.passport.ui.verification.VerifyActivity
import nexus.wallet.ui.ProfileSourcesActivity
import nexus.wallet.ui.dialogs.TopUpDialog
import us.jalrelin.app.Constants
import us.jalrelin.app.MainController
import us.jalrelin.app.R
import us.jalrelin.app.app.AppBrowser
import us.jalrelin.app.ui.bottomsheets.CustomStatusDialog
import us.jalrelin.app.ui.settings.AppSettingsActivity
import us.jalrelin.app.ui.settings.AppearanceActivity
import us.jalrelin.app.ui.settings.CallSettingsActivity
import us.jalrelin.app.ui.settings.DataStorageActivity
import us.jalrelin.app.ui.settings.DebugActivity
import us.jalrelin.app.ui.settings.NotificationsActivity
import us.jalrelin.app.ui.settings.account.EditAccountFragment
import us.jalrelin.app.ui.settings.privacy.ConfidentActivity
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

/**
 * A single vertical stack of cards inside a CoordinatorLayout, with an AppBarLayout above a
 * SwipeRefreshLayout. Every lateinit field is assigned inside init before setListener runs, so
 * click handlers can safely reference any row. The fragment passed in must already be attached,
 * because requireContext and requireActivity are called throughout construction.
 */
@SuppressLint("ViewConstructor")
class ProfileLayout(private val fragment: ProfileFragment): CoordinatorLayout(fragment.requireContext()) {

    /**
     * Wraps the scroll view so pull-to-refresh sits below the app bar. It is public so the
     * fragment can attach its own refresh handling.
     */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Counts taps on the version text inside the current five-second window. It is reset to 0 when
     * that window expires or when the debug screen opens.
     */
    private var clickedCount = 0

    /**
     * Non-null only while a tap-counting window is running. Because startTimer only creates a
     * timer when this is null, later taps never extend the window.
     */
    private var debugTimer: CountDownTimer? = null

    /**
     * Armed after ten taps inside one window. The next tap opens DebugActivity and disarms it. The
     * window timer never clears this flag, so once armed it stays armed until that tap.
     */
    private var debugMenu = false

    /**
     * The header's secondary line. It shows R.string.no_number until other code sets it, and
     * tapping it opens account editing.
     */
    lateinit var numberTv: TextView
    lateinit var balanceCard: CardView
    lateinit var balanceTv: TextView
    lateinit var addBalance: Button
    lateinit var statusTv: ChatTextView

    //Row
    lateinit var avatarView: AvatarImageView
    /**
     * Holds the RowNameWithCategory header. Inside init a local LinearLayout with the same name
     * shadows it, so the field is reached through this.nameLyt there.
     */
    lateinit var nameLyt: RowNameWithCategory
    lateinit var verifyRow: RowProfileItem
    /**
     * Rows in the payments, settings and support cards. Each gets its click action in setListener;
     * the payments rows may be GONE depending on account permissions.
     */
    private lateinit var walletRow: RowProfileItem
    private lateinit var tariffRow: RowProfileItem
    private lateinit var savedRow: RowProfileItem
    private lateinit var notifyRow: RowProfileItem
    private lateinit var securityRow: RowProfileItem
    private lateinit var callsRow: RowProfileItem
    private lateinit var dataRow: RowProfileItem
    private lateinit var appearanceRow: RowProfileItem
    private lateinit var langRow: RowProfileItem
    private lateinit var supportRow: RowProfileItem
    private lateinit var inviteRow: RowProfileItem
    private lateinit var feedbackRow: RowProfileItem
    private lateinit var privacyRow: RowProfileItem

    /**
     * The tappable status strip under the header. Tapping it opens CustomStatusDialog for the
     * fragment's accountObject.
     */
    private lateinit var statusLyt: LinearLayout
    private lateinit var infoLyt: LinearLayout
    /**
     * Leading status icon, GONE at construction and tinted with the primary color, so it takes no
     * space until something shows it.
     */
    lateinit var emojiImg: ImageView
    /**
     * One-pixel divider under verifyRow. It is given the same visibility as that row so no orphan
     * line appears when verification is hidden.
     */
    lateinit var verDv: View

    // ACCOUNTS
    lateinit var accountsCard: CardView
    /**
     * Vertical container inside accountsCard. This class leaves it empty and the card hidden; it
     * is public so account rows can be added to it from outside.
     */
    lateinit var accountsLyt: LinearLayout

    /**
     * Opens the five-second tap window if none is running. Example: ten taps between 0 s and 4 s
     * arm the debug menu, but if the tenth tap comes at 5.5 s, the count was reset at 5 s, so that
     * tap counts as 1 and starts a new window.
     */
    private fun startTimer() {
        if (debugTimer == null) {
            // Counts down 5000 ms in 1000 ms steps. Only the finish matters, so onTick is empty.
            debugTimer = object: CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                // Ending the window clears both the count and the timer reference, so the next tap
                // starts a new window. debugMenu is not touched here.
                override fun onFinish() {
                    clickedCount = 0
                    debugTimer = null
                }
            }.start()
        }
    }

    /**
     * Builds the view tree in display order, and the order of addView calls sets the on-screen
     * order of the cards. These shared dimensions keep all cards' margins, corner radius and
     * padding consistent.
     */
    init {
        val cardMargin = ViewUtils.getCardMargin()
        val cardRadius = ViewUtils.getCardRadius()
        val margin20 = AndroidUtils.dp(20f)
        // Animates changes to this CoordinatorLayout's own children, meaning the app bar and the
        // refresh container. Visibility changes of cards inside mainLinear are not covered by this
        // transition.
        this.layoutTransition = LayoutTransition()

        this.setBackgroundColor(Theme.getColor("key_profile"))
            // Fills the parent. The nested indentation below mirrors the parent–child structure of
            // the views being built.
            this.layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)

            //AppBar
            val appBar = AppBarLayout(fragment.requireContext())
                appBar.setBackgroundColor(Theme.getColor("key_actionBar"))
                val appParams = ViewUtils.coordinatMatchWrap()
                // The app bar needs the standard AppBarLayout behavior so that it coordinates with
                // the scrolling sibling that uses ScrollingViewBehavior.
                appParams.behavior = AppBarLayout.Behavior()
                this.addView(appBar, appParams)

                // The toolbar is created and styled here but stored on the fragment. The title is
                // set only after it is assigned and styled, and it is added to the app bar before
                // its menu is filled.
                fragment.toolbar = MaterialToolbar(fragment.requireContext())
                    fragment.toolbar.setBackgroundColor(Theme.getColor("key_actionBar"))
                    fragment.toolbar.setTitleTextColor(Theme.getColor("key_actionBarText"))
                    fragment.toolbar.setSubtitleTextColor(Theme.getColor("key_actionBarText"))
                    fragment.toolbar.setTitleTextAppearance(fragment.requireContext(), R.style.BigTitleToolbar)
                    fragment.setTitle(R.string.tab_profile)
                    appBar.addView(fragment.toolbar)
                    // Adds a single always-visible settings action with a themed icon that opens
                    // AppSettingsActivity.
                    fragment.toolbar.menu.add(R.string.settings)
                        .setIcon(ViewUtils.getMenuIcon(R.drawable.ic_settings_black, context))
                        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        .setOnMenuItemClickListener {
                            context.startActivity(Intent(context, AppSettingsActivity::class.java))
                            // Returning true marks the menu click as consumed, so no other menu
                            // handler receives it.
                            true
                        }

            //ScrollView
            swipeRefreshLayout = SwipeRefreshLayout(fragment.requireContext())
                swipeRefreshLayout.setColorSchemeColors(Theme.getColor("key_primaryColor"))
                swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Theme.getColor("key_blockView"))
                val scrollHolderParams = ViewUtils.coordinatMatchMatch()
                // ScrollingViewBehavior lays the refresh container out below the app bar and links
                // its scrolling to the app bar.
                scrollHolderParams.behavior = AppBarLayout.ScrollingViewBehavior(fragment.requireContext(), null)
                this.addView(swipeRefreshLayout, scrollHolderParams)

            val scrollView = NestedScrollView(fragment.requireContext())
                val scrollParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                swipeRefreshLayout.addView(scrollView, scrollParams)
                // The drawing cache is enabled here for the scroll view; clipToPadding keeps
                // content from drawing into the padding area.
                scrollView.clipToPadding = true
                scrollView.isDrawingCacheEnabled = true

            val mainLinear = LinearLayout(fragment.requireContext())
                scrollView.addView(mainLinear, ViewUtils.scrollMatchMatch())
                // The main column stacks cards vertically and centers children such as the version
                // text horizontally.
                mainLinear.gravity = Gravity.CENTER
                mainLinear.orientation = LinearLayout.VERTICAL

                val cardName = CardView(fragment.requireContext())
                    val havePhoneCardParams = ViewUtils.linearMatchWrap()
                    havePhoneCardParams.setMargins(cardMargin, margin20, cardMargin, 0)
                    mainLinear.addView(cardName, havePhoneCardParams)
                    cardName.setCardBackgroundColor(Theme.getColor("key_blockView"))
                    cardName.cardElevation = AndroidUtils.dp(1f).toFloat()
                    cardName.radius = cardRadius

                    // A local column named like the nameLyt field, holding the info row, a divider
                    // and the status strip inside the first card.
                    val nameLyt = LinearLayout(fragment.requireContext())
                        cardName.addView(nameLyt, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        nameLyt.orientation = LinearLayout.VERTICAL

                        // The horizontal avatar, name and arrow row. It gets a selectable
                        // background and is made clickable so the whole row responds to taps with
                        // feedback.
                        infoLyt = LinearLayout(fragment.requireContext())
                            nameLyt.addView(infoLyt, ViewUtils.linearMatchWrap())
                            infoLyt.gravity = Gravity.CENTER_VERTICAL
                            infoLyt.orientation = LinearLayout.HORIZONTAL
                            infoLyt.setBackgroundResource(ViewUtils.selectableResId(context))
                            infoLyt.isClickable = true
                            infoLyt.setPadding(margin20, Theme.dp(10f), margin20, Theme.dp(10f))

                            avatarView = AvatarImageView(fragment.requireContext())
                                val avParams = ViewUtils.linearParams(75, 75)
                                infoLyt.addView(avatarView, avParams)

                            val textLyt = LinearLayout(fragment.requireContext())
                                // Text column beside the avatar. It is match-parent, and the arrow
                                // added afterwards sits at the trailing end.
                                infoLyt.addView(textLyt, ViewUtils.linearMatchMatch())
                                textLyt.gravity = Gravity.CENTER_VERTICAL
                                textLyt.orientation = LinearLayout.VERTICAL
                                textLyt.setPadding(AndroidUtils.dp(20f), 0, 0, 0)

                                // Name row with a category icon. It starts with the app name and
                                // falls back to the same text in clearAccount.
                                this.nameLyt = RowNameWithCategory(fragment.requireContext(), 18f, iconSize = 20, iconMargin = 3f)
                                    textLyt.addView(this.nameLyt, ViewUtils.linearWrapWrap())
                                    this.nameLyt.nameTv.setTypeface(AppUtils.getFont(), Typeface.BOLD)
                                    this.nameLyt.gravity = Gravity.CENTER
                                    this.nameLyt.setPadding(0, 0, 0, AndroidUtils.dp(1f))
                                    this.nameLyt.nameTv.setText(R.string.app_name)

                                numberTv = TextView(fragment.requireContext())
                                    textLyt.addView(numberTv, ViewUtils.linearWrapWrap())
                                    numberTv.typeface = AppUtils.getFont()
                                    numberTv.setText(R.string.no_number)
                                    numberTv.setPadding(0, AndroidUtils.dp(1f), 0, AndroidUtils.dp(1f))
                                    // The number text handles its own taps, but setListener gives
                                    // it the same action as the info row, so tapping either opens
                                    // account editing.
                                    numberTv.isClickable = true
                                    numberTv.isSingleLine = true
                                    numberTv.setTextColor(Theme.getColor("key_greyColor"))
                                    numberTv.textSize =  18F

                            val arrow = ImageView(fragment.requireContext())
                                infoLyt.addView(arrow, ViewUtils.linearParams(20,20))
                                arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
                                arrow.setColorFilter(Theme.getColor("key_greyColor"), PorterDuff.Mode.SRC_IN)

                        //line
                        val line = View(fragment.requireContext())
                            nameLyt.addView(line, ViewUtils.linearParams(MATCH_PARENT, 1, 0f))
                            line.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        // Status strip under the divider. Horizontal padding is set before it is
                        // added; it shows the optional emoji followed by status text.
                        statusLyt = LinearLayout(fragment.requireContext())
                            statusLyt.setPadding(margin20, 0, margin20, 0)
                            nameLyt.addView(statusLyt, ViewUtils.linearMatchWrap())
                            statusLyt.gravity = Gravity.CENTER_VERTICAL
                            statusLyt.orientation = LinearLayout.HORIZONTAL
                            statusLyt.setBackgroundResource(ViewUtils.selectableResId(context))
                            statusLyt.isClickable = true

                            emojiImg = ImageView(fragment.requireContext())
                                val emojiParams = ViewUtils.linearParams(30, 30)
                                emojiParams.marginEnd = AndroidUtils.dp(20f)
                                statusLyt.addView(emojiImg, emojiParams)
                                emojiImg.setImageResource(R.drawable.ic_emoji)
                                // Hidden by default; GONE rather than INVISIBLE, so the status
                                // text starts at the strip's edge when no emoji is shown.
                                emojiImg.visibility = View.GONE
                                emojiImg.setColorFilter(Theme.getColor("key_primaryColor"))

                            statusTv = ChatTextView(fragment.requireContext())
                                // Zero width with weight 1 makes the status text take all the
                                // width left after the emoji.
                                statusLyt.addView(statusTv, ViewUtils.linearParams(0, LayoutParams.WRAP_CONTENT, 1f))
                                statusTv.typeface = AppUtils.getFont()
                                statusTv.setPadding(0, AndroidUtils.dp(8f), 0, AndroidUtils.dp(10f))
                                statusTv.setTextColor(Theme.getColor("key_rowTextBlack"))
                                statusTv.ellipsize = TextUtils.TruncateAt.END
                                statusTv.setEmojiSize(AndroidUtils.dp(25f))
                                // Long statuses are cut to three lines and end with an ellipsis
                                // because of the END truncation set above.
                                statusTv.maxLines = 3
                                statusTv.textSize = 16f

                balanceCard = CardView(fragment.requireContext())
                    val havePhoneBlParams = ViewUtils.linearMatchWrap()
                    havePhoneBlParams.setMargins(cardMargin, margin20, cardMargin, Theme.dp(5f))
                    mainLinear.addView(balanceCard, havePhoneBlParams)
                    // The balance card and its top-up button are both GONE when built, so neither
                    // takes space until other code changes their visibility.
                    balanceCard.visibility = View.GONE
                    balanceCard.setCardBackgroundColor(Theme.getColor("key_blockView"))
                    balanceCard.cardElevation = AndroidUtils.dp(1f).toFloat()
                    balanceCard.radius = cardRadius

                    val balanceLyt = LinearLayout(context)
                        balanceLyt.setPadding(margin20, Theme.dp(10f), margin20, Theme.dp(10f))
                        balanceCard.addView(balanceLyt, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        balanceLyt.orientation = LinearLayout.HORIZONTAL
                        balanceLyt.gravity = Gravity.CENTER_VERTICAL

                        val balanceContent = LinearLayout(fragment.requireContext())
                            balanceContent.setPadding(0, 0, Theme.dp(5f), 0)
                            balanceLyt.addView(balanceContent, ViewUtils.linearParams(0, LayoutParams.WRAP_CONTENT, 1f))
                            balanceContent.orientation = LinearLayout.VERTICAL

                            balanceTv = TextView(fragment.requireContext())
                                balanceContent.addView(balanceTv, ViewUtils.linearMatchWrap())
                                balanceTv.setTypeface(AppUtils.getFont(), Typeface.BOLD)
                                // Initial text shown before any balance value is written into
                                // balanceTv.
                                balanceTv.text = "$0.00"
                                balanceTv.textSize = 18f
                                balanceTv.setTextColor(Theme.getColor("key_rowTextBlack"))

                            val descBalanceTv = TextView(fragment.requireContext())
                                balanceContent.addView(descBalanceTv, ViewUtils.linearMatchWrap())
                                descBalanceTv.typeface = AppUtils.getFont()
                                descBalanceTv.text = context.getString(R.string.main_balance)
                                descBalanceTv.textSize = 16f
                                descBalanceTv.setTextColor(Theme.getColor("key_greyColor"))

                            addBalance = Button(context)
                                val btnParams = ViewUtils.linearParams(LayoutParams.WRAP_CONTENT, Theme.dp(38f), 0f)
                                balanceLyt.addView(addBalance, btnParams)
                                addBalance.isAllCaps = false
                                // Tapping the button opens TopUpDialog for the fragment's activity
                                // through the debounced click listener set below.
                                addBalance.visibility = View.GONE
                                addBalance.textSize = 14f
                                addBalance.background = ViewUtils.getRect(Theme.getColor("key_primaryColor"), margin20)
                                addBalance.text = context.getString(R.string.topup_balance)
                                addBalance.setTextColor(Color.WHITE)
                                addBalance.setPadding(margin20, 0, margin20, 0)
                                addBalance.setDebounceClickListener {
                                    TopUpDialog.getInstance(fragment.requireActivity()).show()
                                }

                // Hidden accounts card, filled and shown from outside through the public
                // accountsCard and accountsLyt.
                accountsCard = CardView(fragment.requireContext())
                    accountsCard.visibility = View.GONE
                    // havePhoneCardParams is one LayoutParams object shared by the first card and
                    // the accounts, payments, settings and support cards. Changing its margins
                    // later moves all of them together.
                    mainLinear.addView(accountsCard, havePhoneCardParams)
                    accountsCard.setCardBackgroundColor(Theme.getColor("key_blockView"))
                    accountsCard.cardElevation = AndroidUtils.dp(1f).toFloat()
                    accountsCard.radius = cardRadius

                    accountsLyt = LinearLayout(fragment.requireContext())
                        accountsLyt.setPadding(0, 0, 0, 0)
                        accountsCard.addView(accountsLyt, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        accountsLyt.orientation = LinearLayout.VERTICAL

                val cardPayments = CardView(fragment.requireContext())
                    mainLinear.addView(cardPayments, havePhoneCardParams)
                    cardPayments.setCardBackgroundColor(Theme.getColor("key_blockView"))
                    cardPayments.cardElevation = AndroidUtils.dp(1f).toFloat()
                    cardPayments.radius = cardRadius

                    val paymentsLyt = LinearLayout(fragment.requireContext())
                        cardPayments.addView(paymentsLyt, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        paymentsLyt.orientation = LinearLayout.VERTICAL

                        // Each payments row reads the current account once, at construction, and
                        // shows only if the account exists and holds the named permission. With no
                        // account, all four rows and the whole card are hidden. Later permission
                        // changes do not update these rows.
                        val account = NCPCore.getInstance().currentAccount
                        // Example: an account with SETTINGS_VERIFICATION gives VISIBLE here for
                        // both verifyRow and verDv; without it, or with no account, both are GONE.
                        val verifyView = if (account != null && account.hasPermission("SETTINGS_VERIFICATION")) View.VISIBLE else View.GONE
                            verifyRow = RowProfileItem(fragment.requireContext())
                                paymentsLyt.addView(verifyRow, ViewUtils.linearMatchWrap())
                                verifyRow.setImage(R.drawable.ic_verify)
                                verifyRow.setName(R.string.verify)
                                verifyRow.visibility = verifyView
                                // Dividers are inset by 70 dp on the leading side, so they start
                                // after the row icon instead of spanning the card.
                                val dv = LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                    setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                                }
                                verDv = View(fragment.requireContext())
                                    verDv.visibility = verifyView
                                    paymentsLyt.addView(verDv, dv)
                                    verDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        // Wallet row and its following divider share the result of the
                        // SETTINGS_WALLET check.
                        val accWallet = NCPCore.getInstance().currentAccount
                        val walletView = if (accWallet != null && accWallet.hasPermission("SETTINGS_WALLET")) View.VISIBLE else View.GONE
                            walletRow = RowProfileItem(fragment.requireContext())
                                paymentsLyt.addView(walletRow, ViewUtils.linearMatchWrap())
                                walletRow.setImage(R.drawable.ic_wallet_profile)
                                walletRow.setName(R.string.wallet)
                                walletRow.visibility = walletView
                            val svDv = View(fragment.requireContext())
                                svDv.visibility = walletView
                                paymentsLyt.addView(svDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                    setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                                })
                                svDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        // Tariff-plans row and its divider depend on SETTINGS_BILLING; tapping the
                        // row pushes ProfilePlansFragment.
                        val acc = NCPCore.getInstance().currentAccount
                        val billingView = if (acc != null && acc.hasPermission("SETTINGS_BILLING")) View.VISIBLE else View.GONE
                            tariffRow = RowProfileItem(fragment.requireContext())
                                paymentsLyt.addView(tariffRow, ViewUtils.linearMatchWrap())
                                tariffRow.setImage(R.drawable.ic_tarif_plan)
                                tariffRow.setName(R.string.tarif_plans)
                                tariffRow.visibility = billingView
                            val tDv = View(fragment.requireContext())
                                tDv.visibility = billingView
                                paymentsLyt.addView(tDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                    setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                                })
                                tDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        val accMes = NCPCore.getInstance().currentAccount
                        // Saved messages is the last row in the card, so it has no divider after
                        // it and depends only on SETTINGS_SAVED_MESSAGES.
                        val savedView = if (accMes != null && accMes.hasPermission("SETTINGS_SAVED_MESSAGES")) View.VISIBLE else View.GONE
                            savedRow = RowProfileItem(fragment.requireContext())
                            savedRow.visibility = savedView
                            paymentsLyt.addView(savedRow, ViewUtils.linearMatchWrap())
                            savedRow.setImage(R.drawable.ic_profile_saved_msgs)
                            savedRow.setName(R.string.saved_messages)

                        // The payments card is hidden only when all four rows are hidden. If even
                        // one permission is present, the card shows with just that row.
                        cardPayments.visibility = if (verifyView == View.GONE && walletView == View.GONE && billingView == View.GONE && savedView == View.GONE) View.GONE else View.VISIBLE

                val cardSettings = CardView(fragment.requireContext())
                    mainLinear.addView(cardSettings, havePhoneCardParams)
                    cardSettings.setCardBackgroundColor(Theme.getColor("key_blockView"))
                    cardSettings.cardElevation = AndroidUtils.dp(1f).toFloat()
                    cardSettings.radius = cardRadius

                    val settingsLyt = LinearLayout(fragment.requireContext())
                        // Settings rows are always shown, each followed by an inset divider except
                        // the last one, the language row.
                        cardSettings.addView(settingsLyt, ViewUtils.linearMatchWrap())
                        settingsLyt.orientation = LinearLayout.VERTICAL

                        notifyRow = RowProfileItem(fragment.requireContext())
                            settingsLyt.addView(notifyRow, ViewUtils.linearMatchWrap())
                            notifyRow.setImage(R.drawable.ic_notification_profile)
                            notifyRow.setName(R.string.notifications)
                        val ntDv = View(fragment.requireContext())
                            settingsLyt.addView(ntDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                            })
                            ntDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        securityRow = RowProfileItem(fragment.requireContext())
                            settingsLyt.addView(securityRow, ViewUtils.linearMatchWrap())
                            securityRow.setImage(R.drawable.ic_conf_profile)
                            securityRow.setName(R.string.confidentiality)
                        val cnDv = View(fragment.requireContext())
                            settingsLyt.addView(cnDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                            })
                            cnDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        callsRow = RowProfileItem(fragment.requireContext())
                            settingsLyt.addView(callsRow, ViewUtils.linearMatchWrap())
                            callsRow.setImage(R.drawable.ic_call_settings)
                            callsRow.setName(R.string.call_settings)
                        val clDv = View(fragment.requireContext())
                            settingsLyt.addView(clDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                            })
                            clDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        dataRow = RowProfileItem(fragment.requireContext())
                            settingsLyt.addView(dataRow, ViewUtils.linearMatchWrap())
                            dataRow.setImage(R.drawable.ic_data_profile)
                            dataRow.setName(R.string.data_storage)
                        val dsDv = View(fragment.requireContext())
                            settingsLyt.addView(dsDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                            })
                            dsDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        appearanceRow = RowProfileItem(fragment.requireContext())
                            settingsLyt.addView(appearanceRow, ViewUtils.linearMatchWrap())
                            appearanceRow.setImage(R.drawable.ic_appearance_profile)
                            appearanceRow.setName(R.string.appearance)
                        val adDv = View(fragment.requireContext())
                            settingsLyt.addView(adDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                            })
                            adDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        langRow = RowProfileItem(fragment.requireContext())
                            settingsLyt.addView(langRow, ViewUtils.linearMatchWrap())
                            langRow.setImage(R.drawable.ic_lang_profile)
                            // The language row opens a picker sheet instead of a separate screen;
                            // see its handler in setListener.
                            langRow.setName(R.string.lang)

                val cardSupport = CardView(fragment.requireContext())
                    mainLinear.addView(cardSupport, havePhoneCardParams)
                    cardSupport.setCardBackgroundColor(Theme.getColor("key_blockView"))
                    cardSupport.cardElevation = AndroidUtils.dp(1f).toFloat()
                    cardSupport.radius = cardRadius

                    val supportLyt = LinearLayout(fragment.requireContext())
                        cardSupport.addView(supportLyt, ViewUtils.linearMatchWrap())
                        supportLyt.orientation = LinearLayout.VERTICAL

                        supportRow = RowProfileItem(fragment.requireContext())
                            // Support rows are always shown and use match-parent params, with
                            // dividers between them and none after the privacy row.
                            supportLyt.addView(supportRow, ViewUtils.linearMatchMatch())
                            supportRow.setImage(R.drawable.ic_support_profile)
                            supportRow.setName(R.string.help)
                        val suDv = View(fragment.requireContext())
                            supportLyt.addView(suDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                            })
                            suDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        inviteRow = RowProfileItem(fragment.requireContext())
                            supportLyt.addView(inviteRow, ViewUtils.linearMatchMatch())
                            inviteRow.setImage(R.drawable.ic_invite_profile)
                            inviteRow.setName(R.string.invite_friends)
                        val inDv = View(fragment.requireContext())
                            supportLyt.addView(inDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                            })
                            inDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        feedbackRow = RowProfileItem(fragment.requireContext())
                            supportLyt.addView(feedbackRow, ViewUtils.linearMatchMatch())
                            feedbackRow.setImage(R.drawable.ic_feedback_profile)
                            feedbackRow.setName(R.string.rate_this_app)
                        val rDv = View(fragment.requireContext())
                            supportLyt.addView(rDv, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                                setMargins(AndroidUtils.dp(70f), 0, 0, 0)
                            })
                            rDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

                        // The privacy row opens the account's privacy policy URL only when the
                        // device is online and the config provides a URL.
                        privacyRow = RowProfileItem(fragment.requireContext())
                            supportLyt.addView(privacyRow, ViewUtils.linearMatchMatch())
                            privacyRow.setImage(R.drawable.ic_privacy_profile)
                            privacyRow.setName(R.string.privacy)

                val tvCopyright = TextView(fragment.requireContext())
                    mainLinear.addView(tvCopyright, ViewUtils.linearMatchWrap())
                    tvCopyright.setText(context.getString(R.string.copyright_text))
                    tvCopyright.setTextColor(Theme.getColor("key_textSecondaryColor"))
                    tvCopyright.typeface = AppUtils.getFont()
                    tvCopyright.setPadding(AndroidUtils.dp(30f), AndroidUtils.dp(10f), AndroidUtils.dp(25f), AndroidUtils.dp(10f))

                val tvVersion = TextView(fragment.requireContext())
                    mainLinear.addView(tvVersion, ViewUtils.linearMatchWrap())
                    tvVersion.gravity = Gravity.CENTER
                    tvVersion.setTextColor(Theme.getColor("key_textSecondaryColor"))
                    tvVersion.typeface = AppUtils.getFont()
                    tvVersion.textSize = 12f
                    tvVersion.setPadding(0, 0, 0, AndroidUtils.dp(20f))
                    // Fills the app name into the localized version template before it is combined
                    // with the build details below.
                    val ver = String.format(context.getString(R.string.version), context.getString(R.string.app_name))
                    // Produces "<label> v2.1.0 (1) - <tag>", where the version and number are
                    // fixed literals and the tag is the build config name cut to at most four
                    // characters. A seven-letter name yields its first four letters, while a
                    // three-letter name is kept whole because minOf stops substring from going
                    // past the end. The default locale decides how %d's digits are written.
                    tvVersion.text = String.format(Locale.getDefault(), "%s v%s (%d) - %s", ver, "2.1.0", 1, Constants.currentBuildConfig.name.substring(0, minOf(Constants.currentBuildConfig.name.length, 4)))
                    tvVersion.setBackgroundResource(ViewUtils.selectableResId(context))
                    tvVersion.isClickable = true
                    // Hidden debug entry: ten taps inside one five-second window arm debugMenu,
                    // and the following tap opens DebugActivity.
                    tvVersion.setOnClickListener {
                        // Opening the debug screen disarms the flag and clears the count, so
                        // reaching it again needs another ten taps.
                        if (debugMenu) {
                            context.startActivity(Intent(context, DebugActivity::class.java))
                            debugMenu = false
                            clickedCount = 0
                        } else {
                            clickedCount++
                            if (clickedCount == 10) {
                                // On the tenth tap the running window is cancelled and dropped.
                                // This lets startTimer below begin a fresh window, whose finish
                                // only clears the count and leaves debugMenu armed.
                                debugMenu = true
                                debugTimer?.cancel()
                                debugTimer = null
                            }
                            // Called on every tap that is not the armed tap, but it starts a timer
                            // only when none is running.
                            startTimer()
                        }
                    }
        // Must run last, because every handler references lateinit rows assigned above; calling it
        // earlier would throw on an uninitialized property.
        setListener()
    }

    /**
     * Attaches click actions to every row. They either start a settings activity, push a fragment
     * through the fragment's navigation, or call into NCPCore. The activity is fetched once and
     * captured by the handlers.
     */
    private fun setListener() {
        val activity = fragment.requireActivity()

        // Verification starts only if AppUtils reports the core as connected; otherwise the tap
        // does nothing.
        verifyRow.setOnClickListener {
            if (AppUtils.isCoreConnected(activity)) {
                VerifyActivity.getInstance(activity, null)
            }
        }
        walletRow.setOnClickListener {
            context.startActivity(Intent(context, ProfileSourcesActivity::class.java))
        }
        appearanceRow.setOnClickListener {
            context.startActivity(Intent(context, AppearanceActivity::class.java))
        }
        notifyRow.setOnClickListener {
            context.startActivity(Intent(context, NotificationsActivity::class.java))
        }
        // Shares a localized invite text through the system chooser, then records an
        // "InviteFriend" event. The event is written once the chooser is launched, whether or not
        // the user actually shares.
        inviteRow.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            val text = String.format(context.getString(R.string.invite_text), context.getString(R.string.app_name))
            sendIntent.putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.invite_friends)))
            // The event is wrapped in a one-element array because exporterWrite takes an array of
            // events.
            val event = ExporterWrite.Event("InviteFriend")
            NCPCore.getInstance().system.exporterWrite(arrayOf(event))
        }
        feedbackRow.setOnClickListener {
            AppUtils.openPlayMarket(activity)
        }
        // If the device is offline or the account, config or URL is null, the tap does nothing and
        // shows no message.
        privacyRow.setOnClickListener {
            if (ViewUtils.isOnline(activity)) {
                val link = NCPCore.getInstance().currentAccount?.config?.privacyPolicyUrl
                if (link != null) {
                    AppBrowser.openUrl(activity, link)
                }
            }
        }
        callsRow.setOnClickListener {
            context.startActivity(Intent(context, CallSettingsActivity::class.java))
        }
        // Builds one SelectMenuItem per supported language, keyed by its code, and opens a sheet
        // with the current AndroidUtils.lang preselected.
        langRow.setOnClickListener {
            val languages = ArrayList<SelectMenuItem>()
            for (str in AndroidUtils.supportLanguages) {
                languages.add(SelectMenuItem(context.getString(str.nameResId), str.code, str.iconResId, true))
            }
            // The sheet reports a choice through the tag overload of onItemClick; the
            // position-only overload is left empty.
            val selectMenuSheet = SelectMenuSheet(context, context.getString(R.string.select_language), languages, false, AndroidUtils.lang)
            selectMenuSheet.showDialog(object: SelectMenuListener {
                override fun onItemClick(position: Int) {}
                override fun onItemClick(position: Int, tag: String) {
                    // Picking the current language is a no-op. Otherwise the new code is stored
                    // locally and sent to the session, before the activity is recreated last.
                    if (tag != AndroidUtils.lang) {
                        AndroidUtils.lang = tag
                        MainController.localChanged = true
                        AndroidUtils.changeLocale(context, tag)
                        NCPCore.getInstance().session.requestSetLanguage(tag)
                        // Recreation comes after every state update, so it runs with the new
                        // language already stored, the locale already changed and
                        // MainController.localChanged already set.
                        AppUtils.recreate(activity, false)
                    }
                }
            })
        }
        // Opens saved messages as a direct-message channel with the user's own accountId. Without
        // an account, without an accountId or without a core connection, the tap does nothing.
        savedRow.setOnClickListener {
            val user = NCPCore.getInstance().currentAccount ?: return@setOnClickListener
            if (user.accountId != null && AppUtils.isCoreConnected(activity)) {
                fragment.progressDialog.show()
                // A progress dialog covers the request, and both the success and error paths
                // dismiss it. Success pushes the returned channel's message list; failure shows a
                // retry error dialog.
                val disposable = NCPCore.getInstance().getChatKit().channel.createDirectMessage(user.accountId!!)
                    .subscribe({ channel ->
                        fragment.progressDialog.dismiss()
                        fragment.pushFragment(MessageListFragment.getInstance(activity, channel.channelId))
                    }, {
                        fragment.progressDialog.dismiss()
                        ViewUtils.showErrorDialog(activity, null, activity.getString(nexus.chatui.R.string.request_error_repeat), false)
                    })
                // The subscription is kept in fragment.bag, so its lifetime is handled together
                // with the fragment's other subscriptions.
                fragment.bag.add(disposable)
            }
        }
        securityRow.setOnClickListener {
            context.startActivity(Intent(context, ConfidentActivity::class.java))
        }
        dataRow.setOnClickListener {
            context.startActivity(Intent(context, DataStorageActivity::class.java))
        }
        // Does nothing while the fragment has no accountObject. With a local thumbnail it opens
        // the photo viewer for that account; otherwise it goes straight to account editing.
        avatarView.setOnClickListener {
            fragment.accountObject?.let {
                if (it.localThumbUrl != null) {
                    this@ProfileLayout.fragment.pushFragment(PhotoViewerFragment.instanceForAccount(it.accountId))
                } else {
                    this@ProfileLayout.fragment.pushFragment(EditAccountFragment.getInstance())
                }
            }
        }
        // The info row and the number text both open EditAccountFragment, so the whole header acts
        // as one target apart from the avatar.
        infoLyt.setOnClickListener {
            this@ProfileLayout.fragment.pushFragment(EditAccountFragment.getInstance())
        }
        numberTv.setOnClickListener {
            this@ProfileLayout.fragment.pushFragment(EditAccountFragment.getInstance())
        }
        tariffRow.setOnClickListener {
            this@ProfileLayout.fragment.pushFragment(ProfilePlansFragment.getInstance())
        }
        // The status dialog opens only when the fragment has an accountObject to pass to it.
        statusLyt.setOnClickListener {
            this@ProfileLayout.fragment.accountObject?.let {
                CustomStatusDialog.getInstance(this@ProfileLayout.fragment).showDialog(it)
            }
        }
        // Opens a direct-message channel with the configured support account, using the same
        // progress, error and disposal handling as saved messages.
        supportRow.setOnClickListener {
            if (AppUtils.isCoreConnected(activity)) {
                val supportId = NCPCore.getInstance().currentAccount?.config?.supportAccountId
                // Without a support account id, this tap only asks the account controller for
                // settings and opens nothing; a later tap can succeed once the config holds the
                // id.
                if (supportId == null) {
                    NCPCore.getInstance().account.requestGetSettings()
                } else {
                    fragment.progressDialog.show()
                    val disposable = NCPCore.getInstance().getChatKit().channel.createDirectMessage(supportId)
                        .subscribe({ channel ->
                            fragment.progressDialog.dismiss()
                            fragment.pushFragment(MessageListFragment.getInstance(activity, channel.channelId))
                        }, {
                            fragment.progressDialog.dismiss()
                            ViewUtils.showErrorDialog(activity, null, activity.getString(nexus.chatui.R.string.request_error_repeat), false)
                        })
                    fragment.bag.add(disposable)
                }
            }
        }
    }

    /**
     * Returns the header to its construction-time text, the app name and R.string.no_number. The
     * avatar, status, balance and row visibility are left unchanged.
     */
    fun clearAccount() {
        nameLyt.nameTv.setText(R.string.app_name)
        numberTv.setText(R.string.no_number)
    }
}
