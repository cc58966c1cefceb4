/*
 * Builds a privacy and security settings screen entirely in code, then fills its rows from the
 * account controller in the current NCPCore instance. onCreate lays out a vertical stack of cards:
 * blocked users, security, per-item privacy rules, contact sync, automatic deletion and account
 * deletion. It ends by calling getData, which starts RxJava requests for settings, privacy rules
 * and the account, and writes their results into the row fields. Row clicks open other screens
 * with request codes, and onActivityResult reacts to those codes by refreshing privacy, retrying
 * contact sync or opening lock settings. The fields privacy, currentVisibility, currentDayPosition
 * and contactsSynced carry state between these callbacks, and bag holds every subscription until
 * onDestroy clears it.
 */
package us.jalrelin.app.ui.settings.privacy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.chatui.utils.ContactUtils
import nexus.contact.getContactKit
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.account.GetPrivacy
import nexus.core.models.SettingsObject
import nexus.core.util.FieldKey

import us.jalrelin.app.MainController
import us.jalrelin.app.R
import us.jalrelin.app.ui.lock.LockActivity
import us.jalrelin.app.ui.lock.SettingsLockActivity
import us.jalrelin.app.ui.lock.StartLockActivity
import us.jalrelin.app.ui.settings.AppearanceActivity
import us.jalrelin.app.ui.settings.SessionsActivity
import us.jalrelin.app.ui.settings.StartSetPasswordActivity
import us.jalrelin.app.ui.settings.account.StartDeleteAccountActivity
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.ui.widgets.rows.RowSettingsItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class ConfidentActivity : BaseActivity() {
  private val TAG = ConfidentActivity::class.java.simpleName
  /**
   * Same object as this, passed wherever an Activity or Context argument is needed for launches
   * and dialogs.
   */
  val activity: Activity = this

  /**
   * The three request codes must stay distinct, because onActivityResult branches on which one
   * comes back.
   */
  private val CONTACT_PERM_CODE = 9595
  private val PRIVACY_CODE = 9596
  private val LOCK_CODE = 9597

  /**
   * Collects the subscriptions from getData, getPrivacy and updateAutoDelete, so that onDestroy
   * can dispose them all with one clear() call.
   */
  private val bag = CompositeDisposable()
  /**
   * Only syncContacts sets this flag. Once it is true, the sync switch no longer starts a sync and
   * deleteAllContacts refuses to run. It belongs to this instance, so it starts false again after
   * a recreate.
   */
  private var contactsSynced = false

  private lateinit var autoDeleteCard: CardView
  private lateinit var rowBlockUsers: RowProfileItem
  private lateinit var rowProfile: RowProfileItem
  private lateinit var rowPhoneNumber: RowProfileItem
  private lateinit var rowStatus: RowProfileItem
  private lateinit var rowAvatar: RowProfileItem
  private lateinit var rowCall: RowProfileItem
  private lateinit var rowGroups: RowProfileItem
  private lateinit var rowPayment: RowProfileItem

  private lateinit var rowAutoDelete: RowProfileItem
  private lateinit var rowSetPassword: RowProfileItem
  private lateinit var tvAutoDelInfo: TextView
  /**
   * Index into the auto-delete period list. setAutoDeleteData sets it from the loaded settings,
   * each tap in the dialog changes it, and the dialog preselects it whenever it opens.
   */
  private var currentDayPosition = 0
  /**
   * The last privacy response, or null after a failed or skipped request. The row click handlers
   * read their rule from it at click time, so they pass null while it is unset.
   */
  private var privacy: GetPrivacy.Response? = null
  /**
   * Holds "NOBODY", "ENTITY" or "ALL" as set by setVisibility. It stays null until the account
   * arrives, and the profile row then falls back to "ALL".
   */
  private var currentVisibility: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val typeface = AppUtils.getFont()
    val off20 = AndroidUtils.dp(20f)
    val off10 = AndroidUtils.dp(10f)
    val off5 = AndroidUtils.dp(5f)
    // Every divider in this screen uses this one LayoutParams instance: 1 px tall with a 20 dp
    // start margin. Changing it changes all dividers.
    val dvLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
    dvLp.setMargins(off20, 0, 0, 0)
    // scroll view
    val scrollView = ScrollView(this)
    scrollView.isVerticalScrollBarEnabled = false
    // Lets the content stretch to at least the screen height when it is shorter than the viewport.
    scrollView.isFillViewport = true
    scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
    setContentView(scrollView, ViewUtils.frameMatchMatch())

    setActivityTitle(resources.getString(R.string.confidentiality), true)
    // main linear layout
    val mainLinear = LinearLayout(this)
    mainLinear.setPadding(0, off10, 0, 0)
    scrollView.addView(mainLinear, ViewUtils.linearMatchMatch())
    mainLinear.orientation = LinearLayout.VERTICAL
    //-----------------------------------------------------
    // block card
    val blockCard = CardView(this)
    val blockPar = ViewUtils.linearMatchWrap()
    blockPar.setMargins(ViewUtils.getCardMargin(), off10, ViewUtils.getCardMargin(), off10)
    mainLinear.addView(blockCard, blockPar)
    blockCard.cardElevation = AndroidUtils.dp(1f).toFloat()
    blockCard.radius = ViewUtils.getCardRadius()
    blockCard.setCardBackgroundColor(theme.getColor("key_blockView"))
    // linear
    val blockLyt = LinearLayout(this)
    blockCard.addView(blockLyt, ViewUtils.frameMatchWrap())
    blockLyt.orientation = LinearLayout.VERTICAL
    rowBlockUsers = RowProfileItem(this)
    rowBlockUsers.setName(getString(R.string.blocked_users))
    rowBlockUsers.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowBlockUsers.image.setImageResource(R.drawable.ic_block_list)
    blockLyt.addView(rowBlockUsers, ViewUtils.linearMatchWrap())
    rowBlockUsers.setOnClickListener {
      // PRIVACY_CODE makes onActivityResult call getPrivacy on return, which also refreshes the
      // blocked count shown on this row.
      BlockListActivity.getInstance(activity, PRIVACY_CODE)
    }
    // block description
    val tvBlockInfo = TextView(this)
    mainLinear.addView(tvBlockInfo, ViewUtils.linearMatchWrap())
    tvBlockInfo.typeface = typeface
    tvBlockInfo.setText(nexus.chatui.R.string.description)
    tvBlockInfo.visibility = View.GONE
    tvBlockInfo.setTextColor(theme.getColor("key_greyColor"))
    tvBlockInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    tvBlockInfo.setPadding(ViewUtils.getDescPadding(), off5, ViewUtils.getDescPadding(), off10)
    //-----------------------------------
    // account security card
    val securityCard = CardView(this)
    val securityVO = ViewUtils.linearMatchWrap()
    // Top margin is 10 dp and bottom margin is 0. The same params object is reused for the
    // privacy, auto-delete and delete-account cards.
    securityVO.setMargins(ViewUtils.getCardMargin(), off10, ViewUtils.getCardMargin(), 0)
    mainLinear.addView(securityCard, securityVO)
    securityCard.radius = ViewUtils.getCardRadius()
    securityCard.cardElevation = AndroidUtils.dp(1f).toFloat()
    securityCard.setCardBackgroundColor(theme.getColor("key_blockView"))
    // linear
    val securityLyt = LinearLayout(this)
    securityCard.addView(securityLyt, ViewUtils.frameMatchWrap())
    securityLyt.orientation = LinearLayout.VERTICAL
    // title
    val securityTv = TextView(this)
    securityLyt.addView(securityTv, ViewUtils.linearMatchWrap())
    securityTv.typeface = typeface
    securityTv.setText(R.string.security)
    securityTv.setTextColor(theme.getColor("key_primaryColor"))
    securityTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    securityTv.setPadding(off20, AndroidUtils.dp(5f), off20, 0)
    // sessions
    val rowSessions = RowProfileItem(this)
    rowSessions.setName(R.string.active_sessions)
    rowSessions.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowSessions.image.visibility = View.GONE
    securityLyt.addView(rowSessions, ViewUtils.linearMatchWrap())
    rowSessions.setOnClickListener {
      startActivity(Intent(activity, SessionsActivity::class.java))
    }
    // divider
    val dvB = View(this)
    securityLyt.addView(dvB, dvLp)
    dvB.setBackgroundColor(theme.getColor("key_dividerGrey"))
    // password
    rowSetPassword = RowProfileItem(this)
    rowSetPassword.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowSetPassword.image.visibility = View.GONE
    securityLyt.addView(rowSetPassword, ViewUtils.linearMatchWrap())
    rowSetPassword.setOnClickListener {
      startActivity(Intent(activity, StartSetPasswordActivity::class.java))
    }
    // passcode lock: its settings open after unlocking; without a passcode the intro opens
    val dvL = View(this)
    securityLyt.addView(dvL, dvLp)
    dvL.setBackgroundColor(theme.getColor("key_dividerGrey"))
    val rowPassCode = RowProfileItem(this)
    rowPassCode.setName(R.string.passcode_lock)
    rowPassCode.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowPassCode.image.visibility = View.GONE
    securityLyt.addView(rowPassCode, ViewUtils.linearMatchWrap())
    rowPassCode.setOnClickListener {
      // isLockEnabled is read at click time. LOCK_CODE routes the unlock result to
      // onActivityResult.
      if (MainController.isLockEnabled) LockActivity.getInstance(activity, LOCK_CODE)
      else startActivity(Intent(activity, StartLockActivity::class.java))
    }
    // description
    val tvSecurityInfo = TextView(this)
    mainLinear.addView(tvSecurityInfo, ViewUtils.linearMatchWrap())
    tvSecurityInfo.typeface = typeface
    tvSecurityInfo.setText(R.string.sessions_desc)
    tvSecurityInfo.setTextColor(theme.getColor("key_greyColor"))
    tvSecurityInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    tvSecurityInfo.setPadding(ViewUtils.getDescPadding(), off5, ViewUtils.getDescPadding(), off10)

    //-----------------------------------
    // privacy card
    val privacyCard = CardView(this)
    privacyCard.radius = ViewUtils.getCardRadius()
    mainLinear.addView(privacyCard, securityVO)
    privacyCard.cardElevation = AndroidUtils.dp(1f).toFloat()
    privacyCard.setCardBackgroundColor(theme.getColor("key_blockView"))
    // linear
    val privacyLyt = LinearLayout(this)
    privacyCard.addView(privacyLyt, ViewUtils.frameMatchWrap())
    privacyLyt.orientation = LinearLayout.VERTICAL
    // title
    val privacyTv = TextView(this)
    privacyLyt.addView(privacyTv, ViewUtils.linearMatchWrap())
    privacyTv.typeface = typeface
    privacyTv.setText(R.string.privacy_settings)
    privacyTv.setTextColor(theme.getColor("key_primaryColor"))
    privacyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    privacyTv.setPadding(off20, AndroidUtils.dp(5f), off20, 0)
    // row profile
    rowProfile = RowProfileItem(this)
    rowProfile.setName(R.string.tab_profile)
    rowProfile.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowProfile.image.visibility = View.GONE
    privacyLyt.addView(rowProfile, ViewUtils.linearMatchWrap())
    rowProfile.setOnClickListener {
      // Unlike the other privacy rows, this rule is not taken from the privacy response. It is
      // built with empty lists and the account-level visibility from setVisibility.
      PrivacyActivity.getInstance(
        activity, "PROFILE",
        GetPrivacy.PrivacyRule(arrayOf<String>(), arrayOf<String>(), currentVisibility ?: "ALL"), PRIVACY_CODE
      )
    }
    // divider
    val rprDv = View(this)
    privacyLyt.addView(rprDv, dvLp)
    rprDv.setBackgroundColor(theme.getColor("key_dividerGrey"))
    rowPhoneNumber = RowProfileItem(this)
    rowPhoneNumber.setName(R.string.phone_number_hint)
    rowPhoneNumber.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowPhoneNumber.image.visibility = View.GONE
    privacyLyt.addView(rowPhoneNumber, ViewUtils.linearMatchWrap())
    rowPhoneNumber.setOnClickListener {
      // The rule is read from privacy when the row is tapped. If privacy has not loaded or failed
      // to load, PrivacyActivity receives null.
      PrivacyActivity.getInstance(
        activity, "PHONE",
        privacy?.privacy?.phoneNumber, PRIVACY_CODE
      )
    }
    // divider
    val rphDv = View(this)
    privacyLyt.addView(rphDv, dvLp)
    rphDv.setBackgroundColor(theme.getColor("key_dividerGrey"))
    rowStatus = RowProfileItem(this)
    rowStatus.setName(R.string.last_seen_online)
    rowStatus.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowStatus.image.visibility = View.GONE
    privacyLyt.addView(rowStatus, ViewUtils.linearMatchWrap())
    rowStatus.setOnClickListener {
      PrivacyActivity.getInstance(
        activity, "STATUS",
        privacy?.privacy?.status, PRIVACY_CODE
      )
    }
    // divider
    val rsDv = View(this)
    privacyLyt.addView(rsDv, dvLp)
    rsDv.setBackgroundColor(theme.getColor("key_dividerGrey"))
    rowAvatar = RowProfileItem(this)
    rowAvatar.setName(R.string.profile_photos)
    rowAvatar.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowAvatar.image.visibility = View.GONE
    privacyLyt.addView(rowAvatar, ViewUtils.linearMatchWrap())
    rowAvatar.setOnClickListener {
      PrivacyActivity.getInstance(
        activity, "AVATAR",
        privacy?.privacy?.avatar, PRIVACY_CODE
      )
    }
    // divider
    val raDv = View(this)
    privacyLyt.addView(raDv, dvLp)
    raDv.setBackgroundColor(theme.getColor("key_dividerGrey"))
    rowCall = RowProfileItem(this)
    rowCall.setName(R.string.tab_calls)
    rowCall.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowCall.image.visibility = View.GONE
    privacyLyt.addView(rowCall, ViewUtils.linearMatchWrap())
    rowCall.setOnClickListener {
      PrivacyActivity.getInstance(
        activity, "CALL",
        privacy?.privacy?.call, PRIVACY_CODE
      )
    }
    // divider
    val rcDv = View(this)
    privacyLyt.addView(rcDv, dvLp)
    rcDv.setBackgroundColor(theme.getColor("key_dividerGrey"))
    rowGroups = RowProfileItem(this)
    rowGroups.setName(R.string.groups_channels)
    rowGroups.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowGroups.image.visibility = View.GONE
    privacyLyt.addView(rowGroups, ViewUtils.linearMatchWrap())
    rowGroups.setOnClickListener {
      PrivacyActivity.getInstance(
        activity, "GROUP_INVITE",
        privacy?.privacy?.groupInvite, PRIVACY_CODE
      )
    }
    // divider
    val rgDv = View(this)
    privacyLyt.addView(rgDv, dvLp)
    rgDv.setBackgroundColor(theme.getColor("key_dividerGrey"))
    rowPayment = RowProfileItem(this)
    rowPayment.setName(R.string.payment)
    rowPayment.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowPayment.image.visibility = View.GONE
    privacyLyt.addView(rowPayment, ViewUtils.linearMatchWrap())
    rowPayment.setOnClickListener {
      PrivacyActivity.getInstance(
        activity, "PAYMENT",
        privacy?.privacy?.payment, PRIVACY_CODE
      )
    }
    // description
    val tvPrivacyInfo = TextView(this)
    mainLinear.addView(tvPrivacyInfo, ViewUtils.linearMatchWrap())
    tvPrivacyInfo.typeface = typeface
    tvPrivacyInfo.setText(nexus.chatui.R.string.description)
    tvPrivacyInfo.visibility = View.GONE
    tvPrivacyInfo.setTextColor(theme.getColor("key_greyColor"))
    tvPrivacyInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    tvPrivacyInfo.setPadding(ViewUtils.getDescPadding(), off5, ViewUtils.getDescPadding(), off10)
    //-----------------------------------
    // contact sync card
    val contactCard = CardView(this)
    contactCard.radius = ViewUtils.getCardRadius()
    val contVO = ViewUtils.linearMatchWrap()
    contVO.setMargins(ViewUtils.getCardMargin(), off20, ViewUtils.getCardMargin(), off10)
    mainLinear.addView(contactCard, contVO)
    contactCard.cardElevation = AndroidUtils.dp(1f).toFloat()
    contactCard.setCardBackgroundColor(theme.getColor("key_blockView"))
    // linear
    val contactLyt = LinearLayout(this)
    contactCard.addView(contactLyt, ViewUtils.frameMatchWrap())
    contactLyt.orientation = LinearLayout.VERTICAL
    // title
    val contactTv = TextView(this)
    contactLyt.addView(contactTv, ViewUtils.linearMatchWrap())
    contactTv.typeface = typeface
    contactTv.setText(R.string.contacts)
    contactTv.setTextColor(theme.getColor("key_primaryColor"))
    contactTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    contactTv.setPadding(off20, AndroidUtils.dp(5f), off20, 0)
    //  sync contacts ....
    val rowSyncContacts = RowSettingsItem(this, true)
    rowSyncContacts.setName(R.string.sync_contacts)
    val currentAccount = NCPCore.getInstance().currentAccount
    // Defaults to true both when there is no current account and when the preference was never
    // stored.
    val auto = currentAccount?.getBoolPref(FieldKey.autoSyncContacts, true) ?: true
    // The state is set before the change listener is attached further down, so this initial value
    // neither saves the preference nor starts a sync.
    rowSyncContacts.setChecked(auto)
    contactLyt.addView(rowSyncContacts, ViewUtils.linearMatchWrap())
    // toggle() flips the checked state, which triggers the change listener attached next.
    rowSyncContacts.setOnClickListener { rowSyncContacts.toggle() }
    // Saves the new state, then starts a sync the first time it is switched on. Later
    // toggles only save.
    rowSyncContacts.setOnCheckedChangeListener { button, isChecked ->
      NCPCore.getInstance().currentAccount?.setBoolPref(FieldKey.autoSyncContacts, isChecked)
      if (isChecked && !contactsSynced) syncContacts()
    }
    // divider
    val dv1 = View(this)
    contactLyt.addView(dv1, dvLp)
    dv1.setBackgroundColor(theme.getColor("key_dividerGrey"))
    //  delete contacts ....
    val rowDeleteContacts = RowProfileItem(this)
    rowDeleteContacts.setName(R.string.delete_sync_contacts)
    rowDeleteContacts.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
    rowDeleteContacts.image.visibility = View.GONE
    contactLyt.addView(rowDeleteContacts, ViewUtils.linearMatchWrap())
    rowDeleteContacts.setOnClickListener {
      deleteAllContacts()
    }
    // description
    val tvContInfo = TextView(this)
    mainLinear.addView(tvContInfo, ViewUtils.linearMatchWrap())
    tvContInfo.typeface = typeface
    tvContInfo.setText(nexus.chatui.R.string.description)
    tvContInfo.visibility = View.GONE
    tvContInfo.setTextColor(theme.getColor("key_greyColor"))
    tvContInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    tvContInfo.setPadding(ViewUtils.getDescPadding(), off5, ViewUtils.getDescPadding(), off10)
    //-----------------------------------
    // delete account if i'm away card
    autoDeleteCard = CardView(this)
    autoDeleteCard.radius = ViewUtils.getCardRadius()
    mainLinear.addView(autoDeleteCard, securityVO)
    autoDeleteCard.cardElevation = AndroidUtils.dp(1f).toFloat()
    autoDeleteCard.setCardBackgroundColor(theme.getColor("key_blockView"))
    // linear
    val accLyt = LinearLayout(this)
    autoDeleteCard.addView(accLyt, ViewUtils.frameMatchWrap())
    accLyt.orientation = LinearLayout.VERTICAL
    // title
    val accTv = TextView(this)
    accLyt.addView(accTv, ViewUtils.linearMatchWrap())
    accTv.typeface = typeface
    accTv.setText(R.string.delete_account_auto)
    accTv.setTextColor(theme.getColor("key_primaryColor"))
    accTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    accTv.setPadding(off20, AndroidUtils.dp(5f), off20, 0)
    //  if i'm away ....
    rowAutoDelete = RowProfileItem(this)
    rowAutoDelete.setName(getString(R.string.if_away))
    rowAutoDelete.image.visibility = View.GONE
    // This row gets no click listener until setAutoDeleteData has both the period list and the
    // user's auto-delete settings.
    accLyt.addView(rowAutoDelete, ViewUtils.linearMatchWrap())
    // description
    tvAutoDelInfo = TextView(this)
    mainLinear.addView(tvAutoDelInfo, ViewUtils.linearMatchWrap())
    tvAutoDelInfo.typeface = typeface
    val adi = getString(R.string.auto_delete_desc)
    // Puts the app name into the placeholder of the description string.
    val adiFinal = String.format(adi, getString(R.string.app_name))
    tvAutoDelInfo.text = adiFinal
    tvAutoDelInfo.setTextColor(theme.getColor("key_greyColor"))
    tvAutoDelInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    tvAutoDelInfo.setPadding(ViewUtils.getDescPadding(), off5, ViewUtils.getDescPadding(), off10)
    //-----------------------------------
    // delete account card
    val deleteCard = CardView(this)
    deleteCard.radius = ViewUtils.getCardRadius()
    mainLinear.addView(deleteCard, securityVO)
    deleteCard.cardElevation = AndroidUtils.dp(1f).toFloat()
    deleteCard.setCardBackgroundColor(theme.getColor("key_blockView"))
    // linear
    val delLyt = LinearLayout(this)
    deleteCard.addView(delLyt, ViewUtils.frameMatchWrap())
    delLyt.orientation = LinearLayout.VERTICAL
    // title
    val dellTv = TextView(this)
    delLyt.addView(dellTv, ViewUtils.linearMatchWrap())
    dellTv.typeface = typeface
    dellTv.setText(R.string.account)
    dellTv.setTextColor(theme.getColor("key_primaryColor"))
    dellTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    dellTv.setPadding(off20, AndroidUtils.dp(5f), off20, 0)
    // delete account
    val rowDelete = RowProfileItem(this)
    rowDelete.setName(R.string.delete_account)
    rowDelete.image.visibility = View.GONE
    delLyt.addView(rowDelete, ViewUtils.linearMatchWrap())
    rowDelete.setOnClickListener {
      startActivity(Intent(activity, StartDeleteAccountActivity::class.java))
    }
    // description
    val tvDellInfo = TextView(this)
    mainLinear.addView(tvDellInfo, ViewUtils.linearMatchWrap())
    tvDellInfo.typeface = typeface
    tvDellInfo.setText(R.string.delete_account_desc)
    tvDellInfo.setTextColor(theme.getColor("key_greyColor"))
    tvDellInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    tvDellInfo.setPadding(ViewUtils.getDescPadding(), off5, ViewUtils.getDescPadding(), off10)
    // Called last, because its callbacks write into the lateinit rows assigned above.
    getData()
  }

  /**
   * Maps the account's visibility code to a rule string and a label. For example, 1 becomes
   * "ENTITY" with the organizations label. Any value other than 0, 1 or 2 leaves both the field
   * and the label unchanged.
   */
  private fun setVisibility(visibility: Int) {
    when (visibility) {
      0 -> {
        currentVisibility = "NOBODY"
        rowProfile.valueTv.setText(R.string.nobody)
      }
      1 -> {
        currentVisibility = "ENTITY"
        rowProfile.valueTv.setText(R.string.organizations)
      }
      2 -> {
        currentVisibility = "ALL"
        rowProfile.valueTv.setText(R.string.all)
      }
    }
  }

  /**
   * Sets the password row label from the loaded settings and fills the auto-delete card. On error,
   * the label falls back to set password and setAutoDeleteData(null) hides the card. getPrivacy
   * runs right away rather than after this request finishes.
   */
  private fun getData() {
    bag.add(getAccount(NCPCore.getInstance()).getCurrentSettings().subscribe({
      val user = it.settingsParams?.user
      // Any missing link in the chain counts as no password.
      val hasPass = user?.authInfo?.hasPassword ?: false
      if (hasPass) {
        rowSetPassword.setName(R.string.change_password)
      } else {
        rowSetPassword.setName(R.string.set_password)
      }
      setAutoDeleteData(it)
    }, {
      rowSetPassword.setName(R.string.set_password)
      setAutoDeleteData(null)
    }))
    getPrivacy()
  }

  /**
   * Starts two independent requests. The privacy rules feed showPrivacy. When the core is not
   * connected, showPrivacy(null) runs at once, showing 0 blocked users and "All" on every rule
   * row. The account request always runs and sets the profile row through setVisibility.
   */
  private fun getPrivacy() {
    if (AppUtils.isCoreConnected(this)) {
      bag.add(getAccount(NCPCore.getInstance()).requestGetPrivacy()
        .subscribe({
          // Skips view updates when the result arrives after the screen has started closing.
          if (!isFinishing && !isDestroyed) {
            showPrivacy(it)
          }
        }, {
          if (!isFinishing && !isDestroyed) {
            showPrivacy(null)
          }
        }))
    } else {
      showPrivacy(null)
    }
    bag.add(
      getAccount(NCPCore.getInstance()).getCurrentAccount()
        .subscribe({ account ->
          val visibility = account.visibility ?: 2
          // Moves the view update to the main thread before touching rowProfile.
          runOnUiThread {
            if (!isFinishing && !isDestroyed) {
              setVisibility(visibility)
            }
          }
        }, {
        })
    )
  }

  /**
   * Stores the response for the row click handlers, then refreshes every rule label. A null
   * response shows 0 blocked users, and each row falls through to the "All" label.
   */
  private fun showPrivacy(result: GetPrivacy.Response?) {
    privacy = result
    rowBlockUsers.valueTv.text = "${result?.blocked?.size ?: 0}"
    setPrivacyVal(rowPhoneNumber, result?.privacy?.phoneNumber)
    setPrivacyVal(rowStatus, result?.privacy?.status)
    setPrivacyVal(rowAvatar, result?.privacy?.avatar)
    setPrivacyVal(rowCall, result?.privacy?.call)
    setPrivacyVal(rowPayment, result?.privacy?.payment)
    setPrivacyVal(rowGroups, result?.privacy?.groupInvite)
  }

  /**
   * Converts a rule's visibility into a label. For "NOBODY" with three whitelist entries, the
   * result is "Nobody (+3)". With an empty whitelist, it is "Nobody" followed by a trailing space.
   * A null rule or an unknown visibility shows "All".
   */
  private fun setPrivacyVal(item: RowProfileItem, value: GetPrivacy.PrivacyRule?) {
    item.valueTv.text = when (value?.visibility) {
      "ALL" -> getString(R.string.all)
      "ENTITY" -> getString(R.string.organizations)
      "CONTACTS" -> getString(R.string.my_contacts)
      "NOBODY" -> {
        // value is non-null here, because a null value could not have matched the "NOBODY" branch.
        val lastSize = value.whiteList.size
        val liSize = if (lastSize == 0) "" else "(+$lastSize)"
        getString(R.string.nobody) + " $liSize"
      }
      else -> getString(R.string.all)
    }
  }

  /**
   * Builds a label for each allowed period and finds the user's current one. When either the
   * period list or the user's auto-delete entry is missing, the function returns early, leaving
   * the card visible with no click handler. Null settings hide the card and its description.
   */
  private fun setAutoDeleteData(settings: SettingsObject?) {

    val settingsParams = settings?.settingsParams
    if (settingsParams != null) {
      // Null entries are dropped before indexing, so positions in autoDel match positions in
      // periods.
      val periods = settingsParams.app?.autoDelete?.periods?.filterNotNull() ?: return
      val autoDelete = settingsParams.user?.autoDelete ?: return
      // get list
      val autoDel = ArrayList<String>()
      for ((index, day) in periods.withIndex()) {
        // If the user's days value appears more than once, the last match wins. If it does not
        // appear at all, the position keeps its previous value, which starts at 0.
        if (autoDelete.days == day) currentDayPosition = index
        autoDel.add(daysToMonth(day))
      }
      // A stored value of 0 selects the last period. For example, periods [30, 90, 365] with days
      // 90 select index 1, and the labels become 1 month, 3 month and 1 year.
      if (autoDelete.days == 0) {
        currentDayPosition = autoDel.size - 1
      }
      // set text
      if (autoDelete.enabled) {
        rowAutoDelete.setText(autoDel[currentDayPosition])
      } else {
        rowAutoDelete.setText(getString(nexus.chatui.R.string.disabled))
      }
      // on click
      rowAutoDelete.setOnClickListener {
        val b = AlertDialog.Builder(activity, theme.getDialogTheme())
        b.setTitle(R.string.delete_account_auto)
        b.setSingleChoiceItems(
          // set items
          autoDel.toTypedArray(),
          currentDayPosition
        ) { di, which -> currentDayPosition = which }
          // positive button
          .setPositiveButton(R.string.ok) { dialog, which ->
            dialog.dismiss()
            // The index comes from the dialog over autoDel, which has one entry per period.
            if (currentDayPosition < periods.size) {
              // Passes the days value captured when the settings loaded, not the value from the
              // last successful update, so updateAutoDelete compares the choice against that
              // loaded value.
              updateAutoDelete(autoDelete.days, periods[currentDayPosition])
            }
          }
          // negative button
          .setNegativeButton(R.string.cancel) { dialog, which ->
            dialog.dismiss()
          }
        // Stored in the inherited dialog field, so that onDestroy can dismiss it.
        dialog = b.create()
        dialog?.show()
      }
    } else {
      // hide
      autoDeleteCard.visibility = View.GONE
      tvAutoDelInfo.visibility = View.GONE
    }
  }

  /**
   * Counts whole 30-day months with integer division and drops any remainder. For example, 45 days
   * gives 1 month, 400 days gives 13 months, shown as 1 year, 1 month, and 730 days gives 2 year.
   * Anything under 30 days gives 0 month. Unit words come from resources as they are, with no
   * plural forms.
   */
  private fun daysToMonth(days: Int): String {
    val month = days / 30
    val str = StringBuilder()
    if (month >= 12) {
      val newMonth = month % 12
      val newYear = month / 12
      str.append(newYear).append(" ").append(getString(R.string.year))
      if (newMonth > 0) {
        str.append(", ").append(newMonth).append(" ").append(getString(R.string.month))
      }
    } else {
      str.append(month).append(" ").append(getString(R.string.month))
    }
    return str.toString()
  }

  /**
   * Does nothing when the chosen period equals the loaded one, and returns silently when the core
   * is not connected. On success, the row label is rewritten from the new days value. On failure,
   * only an error dialog appears.
   */
  private fun updateAutoDelete(currentDay: Int, day: Int) {
    if (currentDay != day) {
      if (!AppUtils.isCoreConnected(this)) {
        return
      }
      progressDialog.show()
      bag.add(getAccount(NCPCore.getInstance()).requestSetAutoDelete(day)
        .subscribe({
          progressDialog.dismiss()
          rowAutoDelete.setText(daysToMonth(day))
        }, {
          progressDialog.dismiss()
          ViewUtils.showErrorDialog(activity, null, getString(nexus.chatui.R.string.request_error_repeat), false)
        })
      )
    }
  }

  override fun onResume() {
    // The static flag is set before recreating, so the onResume of the recreated instance sees it
    // and does not recreate again.
    if (MainController.reCreate && !AppearanceActivity.settingRecreated) {
      AppearanceActivity.settingRecreated = true
      AppUtils.recreate(this, true)
    }
    super.onResume()
  }

  override fun onDestroy() {
    // Dismisses any dialog still showing, so that its window does not outlive the activity.
    dialog?.dismiss()
    // Disposes every pending subscription, so that no callback touches the views after
    // destruction.
    bag.clear()
    super.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Retries the contact sync only if read-contacts permission has since been granted. Otherwise
    // nothing happens.
    if (requestCode == CONTACT_PERM_CODE) {
      if (!AppPermissionUtils.hasReadContactPermission(this)) {
        return
      }
      syncContacts()
      return
    } else if (requestCode == PRIVACY_CODE) {
      // Refreshes privacy after any return from the block list or a privacy editor, whatever the
      // result code.
      getPrivacy()
    } else if (requestCode == LOCK_CODE) {
      // Lock settings open only when the unlock screen returns the extra "result" as true.
      if (data != null && data.getBooleanExtra("result", false)) {
        startActivity(Intent(this, SettingsLockActivity::class.java))
      }
    }
  }

  // contacts ------------------------------------------------------------------------------------
  private fun deleteAllContacts() {
    // Asks for confirmation first. After OK, nothing happens while the core is not connected. If
    // contacts were synced in this instance, a message appears instead of deleting.
    val b = AlertDialog.Builder(this, theme.getDialogTheme())
    b.setMessage(R.string.delete_all_contacts)
      .setNegativeButton(R.string.cancel) { dialogInterface, which -> dialogInterface.dismiss() }
      .setPositiveButton(R.string.ok) { dial, _ ->
        dial.dismiss()
        if (AppUtils.isCoreConnected(activity)) {
          if (!contactsSynced) {
            progressDialog.show()
            // Deletion runs on the IO dispatcher, and any exception is turned into false. The
            // result is then handled on the main thread, with finishing and destroyed checks
            // before any view work.
            CoroutineScope(Dispatchers.IO).launch {
              val result = try {
                val controller = NCPCore.getInstance().getContactKit().controller
                controller.deleteAllContacts()
              } catch (e: Exception) {
                false
              }
              withContext(Dispatchers.Main) {
                if (result) {
                  // The saved snapshot is deleted before the finishing check, so local cleanup
                  // happens even if the screen has already closed.
                  ContactUtils.deleteSavedContactsSnapshot()
                  if (isFinishing || isDestroyed) return@withContext
                  progressDialog.dismiss()
                  val b1 = AlertDialog.Builder(activity, theme.getDialogTheme())
                  b1.setMessage(R.string.contacts_deleted_dialog)
                    .setNegativeButton(R.string.cancel) { dialog1, which -> dialog1.dismiss() }
                    .setPositiveButton(R.string.ok) { _, _ ->
                      syncContacts()
                    }
                  dialog = b1.create()
                  dialog?.show()
                } else {
                  if (!isFinishing && !isDestroyed) {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(
                      activity, null,
                      getString(nexus.chatui.R.string.request_error_repeat), false
                    )
                  }
                }
              }
            }
          } else {  // contacts already synced
            ViewUtils.showErrorDialog(
              activity, null,
              getString(R.string.you_synced_contacts), false
            )
          }
        }
      }
    dialog = b.create()
    dialog?.show()
  }

  /**
   * Returns early when permission is missing. The permission request carries CONTACT_PERM_CODE,
   * and onActivityResult calls this method again once permission is granted. Returns silently when
   * the core is not connected. Otherwise it starts the sync, marks contacts as synced for this
   * instance and shows a notice that the sync has started.
   */
  fun syncContacts() {
    if (!AppPermissionUtils.checkReadContactPermission(activity, CONTACT_PERM_CODE)) {
      return
    }
    if (!AppUtils.isCoreConnected(activity)) {
      return
    }
    // sync contacts
    ContactUtils.contactsSync(this, true, false)
    contactsSynced = true
    ViewUtils.showErrorDialog(
      activity, null,
      getString(R.string.contact_sync_started), false
    )
  }
}
