/*
 * Builds an account-editing screen in code and keeps it in step with the current account.
 * onCreateView creates the fixed views and wires the save menu, logout and back handling. It calls
 * loadData last, because each account emission stores the account in a field and calls setInfo,
 * which writes into the lateinit views. setInfo rebuilds the phone and verification rows and fills
 * status, username, email, avatar and, on request, the name fields. Names are saved through
 * updateName; the avatar runs through selectImage, camera or gallery, onActivityResult, cropping,
 * an upload task, and updateImage for the profile request. Every Rx subscription goes into bag,
 * which is cleared in onDestroy.
 */
package us.jalrelin.app.ui.settings.account

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.transition.TransitionInflater
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.imagecropper.CropImage
import nexus.appui.utils.setDebounceClickListener
import nexus.chatui.helpers.PhotosActivity
import nexus.chatui.widgets.AvatarImageView
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getFile
import nexus.core.controllers.getSession
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.EndpointError
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject
import nexus.passport.getPassportKit
import nexus.passport.ui.verification.VerifyActivity
import us.jalrelin.app.Constants
import us.jalrelin.app.R
import us.jalrelin.app.ui.bottomsheets.CustomStatusDialog
import us.jalrelin.app.ui.login.LoginFragment
import us.jalrelin.app.ui.widgets.rows.RowProfileItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils
import us.jalrelin.app.utils.ImageUtils
import java.util.Locale

/**
 * Takes no arguments; everything it shows is read from NCPCore at runtime and kept in the fields
 * below, so a plain instance from getInstance is enough.
 */
class EditAccountFragment : BaseFragment() {

    /**
     * Holds the account loads, passport application requests, name and avatar updates and the
     * logout request. It is cleared only in onDestroy, so these subscriptions outlive a destroyed
     * view until the fragment itself goes.
     */
    private val bag = CompositeDisposable()

    /**
     * Rotated photo path set by uploadPhoto before its upload task starts; reset to null when the
     * delete entry is picked in selectImage.
     */
    private var uploadedUrl: String? = null
    /**
     * Latest account from loadData and null until the first emission. While it is null, save
     * closes the screen without a request, the status row and verify text ignore taps, and setInfo
     * only clears the phone rows.
     */
    private var account: AccountObject? = null

    // Views
    private lateinit var firstNameEdt: EditText
    private lateinit var lastNameEdt: EditText
    private lateinit var rowUsername: RowProfileItem
    private lateinit var rowEmail: RowProfileItem
    /**
     * Container for the phone rows, emptied and refilled by setInfo on every call.
     */
    private lateinit var phonesContent: LinearLayout
    private lateinit var rowStatus: RowProfileItem
    /**
     * Receives one row per passport application from setInfo; it sits above tvVerify inside the
     * same card.
     */
    private lateinit var verifyLyt: LinearLayout
    /**
     * Visible only when the application request returns none or fails; hidden while application
     * rows are listed.
     */
    private lateinit var tvVerify: TextView
    /**
     * Opens selectImage on tap; setInfo draws the account avatar into it.
     */
    private lateinit var avatarImg: AvatarImageView

    /**
     * Spinner centred over the avatar. uploadPhoto and updateImage show it, and updateImage hides
     * it again on success, on error and when the core is not connected.
     */
    lateinit var imgProgress: ProgressBar

    companion object {
        /**
         * Request codes for onActivityResult. They must differ from each other and from
         * CropImage's request codes, because the result handler tells the flows apart only by this
         * number.
         */
        private const val GALLERY = 2
        private const val CAPTURE = 1
        /**
         * Log tag for the error logs in setInfo, onCameraClick and the crop result.
         */
        const val TAG = "EditAccountFragment"

        /**
         * Returns a fresh fragment with no arguments, because the account comes from NCPCore.
         */
        @JvmStatic
        fun getInstance(): EditAccountFragment {
            return EditAccountFragment()
        }
    }

    /**
     * Sets the slide-in enter transition from the billing module's resources in onCreate, before
     * the fragment first appears, so it applies to that first appearance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition =
            TransitionInflater.from(requireContext()).inflateTransition(nexus.billing.R.transition.slide_right)
    }

    /**
     * Builds a vertical root with the toolbar on top and a weighted ScrollView below. The cards
     * follow in a fixed order: name with avatar, status, username, email, phones, verification, an
     * optional add-account card, and logout. Each card except logout is followed by a grey
     * description text.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val font = AppUtils.getFont()

        val rootLyt = LinearLayout(context)
        rootLyt.orientation = LinearLayout.VERTICAL
        // The LayoutTransition animates adding and removing the root's own children, the toolbar
        // and the scroll view, not changes deeper inside the cards.
        rootLyt.layoutTransition = LayoutTransition()

        toolbar = MaterialToolbar(requireContext())
        rootLyt.addView(toolbar, ViewUtils.frameMatchWrap())
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setSubtitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
        toolbar.elevation = Theme.dp(5f).toFloat()
        setTitle(R.string.edit_name)

        toolbar.setNavigationIcon(nexus.chatui.R.drawable.ic_arrow_back)
        // The save item in this menu is the one the first-name watcher shows and hides.
        toolbar.inflateMenu(R.menu.edit_account)
        toolbar.menu?.findItem(R.id.menu_save)?.icon
            ?.setColorFilter(Theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
        toolbar.navigationIcon
            ?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
        // The navigation icon and system back both call finish, which pops the activity's fragment
        // back stack.
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Save compares the trimmed text with the loaded account. With the first name stored as
        // 'Ann', typing 'Ann ' trims to 'Ann', so nothing has changed and the screen just closes.
        // Only a difference in either name calls updateName. Nothing happens when the core is not
        // connected, and the listener returns true for every item.
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_save) {
                if (AppUtils.isCoreConnected(requireActivity())) {
                    val newFirstName = firstNameEdt.text.toString().trim()
                    val newLastName = lastNameEdt.text.toString().trim()
                    var hasNewInfo = false
                    account?.apply {
                        hasNewInfo = newFirstName != this.firstName || newLastName != this.lastName
                    }

                    if (hasNewInfo) {
                        updateName(newFirstName, newLastName)
                    } else {
                        finish()
                    }
                }
            }
            true
        }


        val scrollView = ScrollView(requireContext())
        // Height 0 with weight 1 lets the scroll view take all the space left under the toolbar.
        rootLyt.addView(scrollView, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        scrollView.isVerticalScrollBarEnabled = false
        // fillViewport stretches the content to the viewport height when it is shorter than the
        // screen.
        scrollView.isFillViewport = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))

        val scrollContent = LinearLayout(requireContext())
        scrollView.addView(scrollContent, ViewUtils.scrollMatchWrap())
        scrollContent.orientation = LinearLayout.VERTICAL
        // A focusable container placed before the EditTexts can hold the initial focus, so the
        // first-name field is not focused as soon as the screen appears.
        scrollContent.isFocusableInTouchMode = true
        scrollContent.isFocusable = true
        // Pixel sizes are computed once and reused as margins and padding across all cards.
        val margin20 = AndroidUtils.dp(20f)
        val margin10 = AndroidUtils.dp(10f)
        val margin5 = AndroidUtils.dp(5f)

        val cardName = CardView(requireContext())
        val cardNameParam = ViewUtils.linearMatchWrap()
        cardNameParam.setMargins(ViewUtils.getCardMargin(), margin20, ViewUtils.getCardMargin(), margin10)
        scrollContent.addView(cardName, cardNameParam)
        cardName.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardName.radius = ViewUtils.getCardRadius()
        cardName.setContentPadding(margin10, margin5, margin10, margin5)
        cardName.cardElevation = AndroidUtils.dp(1f).toFloat()


        val cardLyt = LinearLayout(requireContext())
        cardName.addView(cardLyt, ViewUtils.cardMatchWrap())
        cardLyt.gravity = Gravity.CENTER_VERTICAL
        cardLyt.orientation = LinearLayout.HORIZONTAL
        cardLyt.setPadding(margin10, 0, margin10, 0)

        val imgFrame = FrameLayout(requireContext())
        cardLyt.addView(imgFrame, ViewUtils.linearParams(75, 75))
        avatarImg = AvatarImageView(requireContext())
        imgFrame.addView(avatarImg, ViewUtils.frameMatchMatch())
        avatarImg.isClickable = true
        avatarImg.image.setImageResource(R.drawable.ic_avatar)
        // Tapping the avatar opens the sheet with camera, gallery and, when available, delete.
        avatarImg.setOnClickListener { selectImage() }

        // Add progress bar
        imgProgress = ProgressBar(requireContext())
        imgProgress.visibility = View.GONE
        // The spinner shares imgFrame with the avatar and sits centred on top of it.
        imgFrame.addView(imgProgress, ViewUtils.frameWrapWrap(Gravity.CENTER))

        val namesLyt = LinearLayout(requireContext())
        val namesLytLp = ViewUtils.linearMatchWrap()
        // Weight 1 lets the name fields fill the card width left beside the avatar.
        namesLytLp.weight = 1f
        cardLyt.addView(namesLyt, namesLytLp)
        namesLyt.setPadding(margin10, 0, 0, 0)
        namesLyt.orientation = LinearLayout.VERTICAL

        val firstTil = TextInputLayout(requireContext())
        firstTil.defaultHintTextColor = AppUtils.getInputLytStatList()
        namesLyt.addView(firstTil, ViewUtils.linearMatchWrap())
        firstTil.hint = getString(R.string.first_name)

        firstNameEdt = EditText(requireContext())
        firstTil.addView(firstNameEdt, ViewUtils.linearMatchWrap())
        firstNameEdt.isSingleLine = true
        // The filter caps each name part at 20 characters; the last name gets the same limit
        // below.
        firstNameEdt.filters = arrayOf(InputFilter.LengthFilter(20))
        firstNameEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        firstNameEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        firstNameEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        firstNameEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Save is visible only while the trimmed first name is non-empty, so '   ' hides it.
            // The last name has no watcher, so an empty last name can still be saved. The setText
            // calls in setInfo also fire this watcher, which sets the visibility once the account
            // loads.
            override fun afterTextChanged(s: Editable) {
                toolbar.menu?.findItem(R.id.menu_save)?.isVisible =
                    firstNameEdt.text.toString().trim().isNotEmpty()
            }
        })

        val lastTil = TextInputLayout(requireContext())
        lastTil.defaultHintTextColor = AppUtils.getInputLytStatList()
        namesLyt.addView(lastTil, ViewUtils.linearMatchWrap())
        lastTil.hint = getString(R.string.last_name)

        lastNameEdt = EditText(requireContext())
        lastTil.addView(lastNameEdt, ViewUtils.linearMatchWrap())
        lastNameEdt.isEnabled = true
        lastNameEdt.isSingleLine = true
        lastNameEdt.filters = arrayOf(InputFilter.LengthFilter(20))
        lastNameEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        lastNameEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        lastNameEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

        val tvNameInfo = TextView(requireContext())
        scrollContent.addView(tvNameInfo, ViewUtils.linearMatchWrap())
        tvNameInfo.typeface = font
        tvNameInfo.setText(R.string.edit_name_desc)
        tvNameInfo.setTextColor(theme.getColor("key_greyColor"))
        tvNameInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvNameInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), margin10)

        // Status
        val statusCard = CardView(requireContext())
        // The status, username, email, phones, verification and add-account cards all share this
        // one LayoutParams object. They therefore get the same side and bottom margins, and
        // changing it changes all of them.
        val cardsParam = ViewUtils.linearMatchWrap()
        cardsParam.setMargins(ViewUtils.getCardMargin(), 0, ViewUtils.getCardMargin(), margin10)
        scrollContent.addView(statusCard, cardsParam)
        statusCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        statusCard.radius = ViewUtils.getCardRadius()
        statusCard.setCardBackgroundColor(theme.getColor("key_blockView"))


        val statusLyt = LinearLayout(requireContext())
        // -1 and -2 are ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT: full width with
        // wrapped height.
        statusCard.addView(statusLyt, -1, -2)
        statusLyt.orientation = LinearLayout.VERTICAL

        val tvStatus = TextView(requireContext())
        statusLyt.addView(tvStatus, ViewUtils.linearMatchWrap())
        tvStatus.typeface = font
        tvStatus.setText(R.string.status)
        tvStatus.setTextColor(theme.getColor("key_primaryColor"))
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvStatus.setPadding(margin20, AndroidUtils.dp(5f), margin20, 0)

        rowStatus = RowProfileItem(requireContext())
        rowStatus.setName(R.string.set_status)
        rowStatus.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        rowStatus.nameTv.isSingleLine = true
        rowStatus.nameTv.ellipsize = TextUtils.TruncateAt.END
        rowStatus.image.visibility = View.GONE
        statusLyt.addView(rowStatus, ViewUtils.linearMatchWrap())
        // Acts only once an account is loaded. It hides the keyboard first, then opens the status
        // dialog with the loaded account.
        rowStatus.setOnClickListener {
            this.account?.apply {
                ViewUtils.hideKeyboard(requireActivity())
                CustomStatusDialog.getInstance(this@EditAccountFragment).showDialog(this)
            }
        }

        val tvStatusInfo = TextView(requireContext())
        scrollContent.addView(tvStatusInfo, ViewUtils.linearMatchWrap())
        tvStatusInfo.typeface = font
        tvStatusInfo.setText(R.string.status_desc)
        tvStatusInfo.setTextColor(theme.getColor("key_greyColor"))
        tvStatusInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvStatusInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), margin10)

        // Username
        val userNameCard = CardView(requireContext())
        scrollContent.addView(userNameCard, cardsParam)
        userNameCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        userNameCard.radius = ViewUtils.getCardRadius()
        userNameCard.cardElevation = AndroidUtils.dp(1f).toFloat()

        val userLyt = LinearLayout(requireContext())
        userNameCard.addView(userLyt, ViewUtils.cardMatchWrap())
        userLyt.orientation = LinearLayout.VERTICAL

        val tvUserName = TextView(requireContext())
        userLyt.addView(tvUserName, ViewUtils.linearMatchWrap())
        tvUserName.typeface = font
        tvUserName.setText(R.string.username)
        tvUserName.setTextColor(theme.getColor("key_primaryColor"))
        tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvUserName.setPadding(margin20, AndroidUtils.dp(5f), margin20, 0)

        rowUsername = RowProfileItem(requireContext())
        userLyt.addView(rowUsername, ViewUtils.linearMatchWrap())
        rowUsername.image.visibility = View.GONE
        rowUsername.setName(R.string.change_username)
        // Each tap pushes a new EditUsernameFragment; the username text on this row is filled by
        // setInfo.
        rowUsername.setOnClickListener { pushFragment(EditUsernameFragment()) }

        val tvUserNameInfo = TextView(requireContext())
        scrollContent.addView(tvUserNameInfo, ViewUtils.linearMatchWrap())
        tvUserNameInfo.typeface = font
        tvUserNameInfo.setText(R.string.sett_username_desc)
        tvUserNameInfo.setTextColor(theme.getColor("key_greyColor"))
        tvUserNameInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvUserNameInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), margin10)


        // Emails
        val emailCard = CardView(requireContext())
        scrollContent.addView(emailCard, cardsParam)
        emailCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        emailCard.radius = ViewUtils.getCardRadius()
        emailCard.cardElevation = AndroidUtils.dp(1f).toFloat()

        val emailLyt = LinearLayout(requireContext())
        emailCard.addView(emailLyt, ViewUtils.cardMatchWrap())
        emailLyt.orientation = LinearLayout.VERTICAL

        val tvEmail = TextView(requireContext())
        emailLyt.addView(tvEmail, ViewUtils.linearMatchWrap())
        tvEmail.typeface = font
        tvEmail.setText(R.string.email)
        tvEmail.setTextColor(theme.getColor("key_primaryColor"))
        tvEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvEmail.setPadding(margin20, AndroidUtils.dp(5f), margin20, 0)

        rowEmail = RowProfileItem(requireContext())
        emailLyt.addView(rowEmail, ViewUtils.linearMatchWrap())
        rowEmail.image.visibility = View.GONE
        // Email changes happen in a separate activity; setInfo sets this row's label and value.
        rowEmail.setOnClickListener { startActivity(Intent(activity, StartChangeEmailActivity::class.java)) }

        val tvEmailInfo = TextView(requireContext())
        scrollContent.addView(tvEmailInfo, ViewUtils.linearMatchWrap())
        tvEmailInfo.typeface = font
        tvEmailInfo.setText(R.string.email_hint)
        tvEmailInfo.setTextColor(theme.getColor("key_greyColor"))
        tvEmailInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvEmailInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), margin10)


        // Phones
        val phonesCard = CardView(requireContext())
        scrollContent.addView(phonesCard, cardsParam)
        phonesCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        phonesCard.radius = ViewUtils.getCardRadius()
        phonesCard.cardElevation = AndroidUtils.dp(1f).toFloat()

        val phonesLyt = LinearLayout(requireContext())
        phonesCard.addView(phonesLyt, ViewUtils.cardMatchWrap())
        phonesLyt.orientation = LinearLayout.VERTICAL

        val tvPhone = TextView(requireContext())
        phonesLyt.addView(tvPhone, ViewUtils.linearMatchWrap())
        tvPhone.typeface = font
        tvPhone.setText(R.string.phone)
        tvPhone.setTextColor(theme.getColor("key_primaryColor"))
        tvPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvPhone.setPadding(margin20, AndroidUtils.dp(5f), margin20, 0)

        // Starts empty; setInfo fills it with one row per phone, or a single add-number row.
        phonesContent = LinearLayout(requireContext())
        phonesLyt.addView(phonesContent, ViewUtils.cardMatchWrap())
        phonesContent.orientation = LinearLayout.VERTICAL

        val tvNumberInfo = TextView(requireContext())
        scrollContent.addView(tvNumberInfo, ViewUtils.linearMatchWrap())
        tvNumberInfo.typeface = font
        tvNumberInfo.setText(R.string.change_phone_desc)
        tvNumberInfo.setTextColor(theme.getColor("key_greyColor"))
        tvNumberInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvNumberInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), margin10)


        // Verifying identity
        val verifyIdentCard = CardView(requireContext())
        scrollContent.addView(verifyIdentCard, cardsParam)
        verifyIdentCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        verifyIdentCard.radius = ViewUtils.getCardRadius()
        verifyIdentCard.cardElevation = AndroidUtils.dp(1f).toFloat()

        val verifyIdentLyt = LinearLayout(requireContext())
        verifyIdentCard.addView(verifyIdentLyt, ViewUtils.cardMatchWrap())
        verifyIdentLyt.orientation = LinearLayout.VERTICAL

        val tvVerifyIdent = TextView(requireContext())
        verifyIdentLyt.addView(tvVerifyIdent, ViewUtils.linearMatchWrap())
        tvVerifyIdent.typeface = font
        tvVerifyIdent.setText(R.string.verification)
        tvVerifyIdent.setTextColor(theme.getColor("key_primaryColor"))
        tvVerifyIdent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvVerifyIdent.setPadding(margin20, AndroidUtils.dp(5f), margin20, 0)
        verifyLyt = LinearLayout(requireContext())
        // verifyLyt is added to verifyIdentLyt before tvVerify, so application rows appear above
        // the verify text.
        verifyIdentLyt.addView(verifyLyt, ViewUtils.linearMatchWrap())
        verifyLyt.orientation = LinearLayout.VERTICAL

        tvVerify = TextView(requireContext())
        verifyIdentLyt.addView(tvVerify, ViewUtils.linearMatchWrap())
        tvVerify.setText(R.string.verify_process)
        tvVerify.isClickable = true
        // Starts hidden until setInfo learns whether any applications exist.
        tvVerify.visibility = View.GONE
        tvVerify.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
        tvVerify.typeface = AppUtils.getFont()
        tvVerify.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        tvVerify.setPadding(margin20, margin10, margin20, margin10)
        tvVerify.setTextColor(theme.getColor("key_rowTextBlack"))
        // This `account` is the field, not the local declared further down. The activity is opened
        // with a null country code, while the per-application rows pass their own code.
        tvVerify.setOnClickListener {
            if (account != null) {
                if (AppUtils.isCoreConnected(requireActivity())) {
                    VerifyActivity.getInstance(requireActivity(), null)
                }
            }
        }


        val tvVerifyInfo = TextView(requireContext())
        scrollContent.addView(tvVerifyInfo, ViewUtils.linearMatchWrap())
        tvVerifyInfo.typeface = font
        tvVerifyInfo.setText(R.string.ident_desc)
        tvVerifyInfo.setTextColor(theme.getColor("key_greyColor"))
        tvVerifyInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvVerifyInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), margin10)


        // This local is read straight from NCPCore and shadows the field for the rest of the
        // method. The add-account card is therefore decided once here and is not added or removed
        // on later account changes.
        val account = NCPCore.getInstance().currentAccount

        // Comparing with true makes a null account count as lacking the permission.
        if (account?.hasPermission("SETTINGS_ADD_ACCOUNT") == true) {
            // Add another account
            val addAccCard: CardView = CardView(requireContext())
            scrollContent.addView(addAccCard, cardsParam)
            addAccCard.cardElevation = AndroidUtils.dp(1f).toFloat()
            addAccCard.radius = ViewUtils.getCardRadius()
            addAccCard.setCardBackgroundColor(theme.getColor("key_blockView"))

            val addAccLyt = LinearLayout(requireContext())
            addAccCard.addView(addAccLyt, ViewUtils.cardMatchWrap())
            addAccLyt.orientation = LinearLayout.VERTICAL

            val addTv = TextView(requireContext())
            addAccLyt.addView(addTv, ViewUtils.linearMatchWrap())
            addTv.setText(R.string.add_another_account)
            addTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            addTv.setTypeface(font, Typeface.BOLD)
            addTv.setPadding(0, margin10, 0, margin10)
            addTv.setTextColor(theme.getColor("key_primaryColor"))
            addTv.gravity = Gravity.CENTER
            addTv.isClickable = true
            addTv.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
            addTv.setDebounceClickListener {
                pushFragment(LoginFragment.getInstance(true))
            }

            val tvAddInfo = TextView(requireContext())
            scrollContent.addView(tvAddInfo, ViewUtils.linearMatchWrap())
            tvAddInfo.typeface = font
            tvAddInfo.setText(R.string.multi_acc_desc)
            tvAddInfo.setTextColor(theme.getColor("key_greyColor"))
            tvAddInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            tvAddInfo.setPadding(ViewUtils.getDescPadding(), 0, ViewUtils.getDescPadding(), margin10)
        }


        val accFrame = CardView(requireContext())
        val accFrameParam = ViewUtils.linearMatchWrap()
        // Separate params give the logout card 20dp top and bottom margins, unlike the shared
        // cardsParam.
        accFrameParam.setMargins(ViewUtils.getCardMargin(), margin20, ViewUtils.getCardMargin(), margin20)
        scrollContent.addView(accFrame, accFrameParam)
        accFrame.cardElevation = AndroidUtils.dp(1f).toFloat()
        accFrame.radius = ViewUtils.getCardRadius()
        accFrame.setCardBackgroundColor(theme.getColor("key_blockView"))

        val accLyt = LinearLayout(requireContext())
        accFrame.addView(accLyt, -1, -2)
        accLyt.orientation = LinearLayout.VERTICAL

        // Logout
        val tvDl = TextView(requireContext())
        accLyt.addView(tvDl, ViewUtils.linearMatchWrap())
        tvDl.setText(R.string.logout)
        tvDl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        tvDl.setTypeface(font, Typeface.BOLD)
        tvDl.setPadding(0, margin10, 0, margin10)
        tvDl.setTextColor(-50384)
        tvDl.gravity = Gravity.CENTER
        tvDl.isClickable = true
        tvDl.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
        // The confirm dialog is dismissed before the request starts. On success the app switches to
        // the first remaining account, or shows the start screen when none is left; an error shows
        // the error dialog.
        tvDl.setOnClickListener {
            ViewUtils.getAlertDialog(
                requireContext(), getString(R.string.logout),
                getString(R.string.logout_alert)
            )
                .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // When the core is not connected, closing the dialog does nothing further. The
                    // logout request is otherwise held in bag like the other subscriptions.
                    if (AppUtils.isCoreConnected(requireActivity())) {
                        progressDialog.show()
                        bag.add(
                            NCPCore.getInstance().getSession().requestLogOut()
                                .subscribe(LogOutSuccessConsumer(this), LogOutErrorConsumer(this))
                        )
                    }
                }
                .create().show()
        }

        // Registered with viewLifecycleOwner, so the callback is removed when this view is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // Load data
        loadData()
        return rootLyt
    }

    /**
     * Makes two subscriptions. The first reads the current account and is observed on the main
     * thread. The second follows account changes with nulls dropped, moves onto the UI thread with
     * runOnUiThread and is ignored once the fragment is detached. Both call setInfo(true), so
     * every change event also rewrites both name fields with the stored names. Errors are only
     * printed.
     */
    private fun loadData() {
        bag.add(
            NCPCore.getInstance().getAccount().getCurrentAccount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ account ->
                    this@EditAccountFragment.account = account
                    setInfo(true)
                }, { it.printStackTrace() })
        )

        bag.add(NCPCore.getInstance().getAccount().getAccountChangeEvent()
            .filter { it != null }
            .subscribe({ account ->
                activity?.runOnUiThread {
                    if (isAdded) {
                        this@EditAccountFragment.account = account
                        setInfo(true)
                    }
                }
            }, { it.printStackTrace() }))
    }

    /**
     * Re-renders everything that depends on the account; firstOpen decides whether the name fields
     * are overwritten. Any Exception in the body is caught and logged, and the steps after the
     * failing one are skipped.
     */
    fun setInfo(firstOpen: Boolean) {
        try {
            // The rows are cleared before the null check, so with no account the phone card ends
            // up empty.
            phonesContent.removeAllViews()
            this.account?.apply {
                val margin20 = AndroidUtils.dp(20f)
                if (phones.isNotEmpty()) {
                    for (index in phones.indices) {
                        val phone = phones[index]
                        val numberRow = RowProfileItem(requireActivity())
                        phonesContent.addView(numberRow, ViewUtils.linearMatchWrap())
                        numberRow.image.visibility = View.GONE

                        // The type only sets the row label. Only MAIN gets a click listener, and
                        // unknown types get neither, keeping just the number text.
                        when (phone.type) {
                            "NGN" -> numberRow.setName(getString(R.string.ngn_number))
                            "SECONDARY" -> numberRow.setName(getString(R.string.secondary))
                            "MAIN" -> {
                                numberRow.setName(R.string.change)
                                numberRow.setOnClickListener {
                                    // The change-number activity opens only when
                                    // Constants.currentApplication equals the application value
                                    // checked here; otherwise the tap does nothing.
                                    if (Constants.currentApplication == Constants.Application.Tamos)
                                        startActivity(Intent(requireActivity(), StartChangeNumberActivity::class.java))
                                }
                            }
                            else -> {}
                        }

                        numberRow.setText(phone.number.toDisplayNumber())

                        // Dividers go between rows, not after the last one. For 3 phones, indices
                        // 0 and 1 each add one, so 2 dividers in total.
                        if (index < phones.size - 1) {
                            val dvB = View(requireActivity())
                            val dvLp = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f)
                            dvLp.setMargins(margin20, 0, 0, 0)
                            phonesContent.addView(dvB, dvLp)
                            dvB.setBackgroundColor(theme.getColor("key_dividerGrey"))
                        }
                    }
                } else {
                    // With no phones, a single add-number row is shown, using the same conditional
                    // click as the MAIN row.
                    val numberRow = RowProfileItem(requireActivity())
                    phonesContent.addView(numberRow, ViewUtils.linearMatchWrap())
                    numberRow.image.visibility = View.GONE
                    numberRow.setOnClickListener {
                        if (Constants.currentApplication == Constants.Application.Tamos)
                            startActivity(Intent(requireActivity(), StartChangeNumberActivity::class.java))
                    }
                    numberRow.setName(R.string.add_number)
                }

                // A new applications request is added to bag on every setInfo call, including each
                // account change event.
                bag.add(
                    getPassportKit(NCPCore.getInstance())
                        .controller
                        .getApplications()
                        .subscribe({ applications ->
                            if (isAdded) {
                                // Each response clears the list before adding its own rows, so the
                                // response that arrives last decides what is shown.
                                verifyLyt.removeAllViews()
                                if (applications.size > 0) {
                                    tvVerify.visibility = View.GONE
                                    for (app in applications) {
                                        val row = RowProfileItem(requireActivity())
                                        row.image.visibility = View.GONE

                                        // With an ISO code, Locale(code, code).displayCountry
                                        // gives the name in the device's default language; for
                                        // example, code 'FR' gives 'France' under an English
                                        // locale. Without a code, the application's countryName is
                                        // used as given.
                                        row.nameTv.text =
                                            if (app.countryISOCode == null) app.countryName
                                            else Locale(
                                                app.countryISOCode,
                                                app.countryISOCode
                                            )
                                                .displayCountry
                                                ?: app.countryName
                                        row.valueTv.text =
                                            AppUtils.getAppStatusText(app.status)
                                        verifyLyt.addView(row, ViewUtils.linearMatchWrap())
                                        // Each row opens verification for its own country code.
                                        row.setOnClickListener {
                                            VerifyActivity.getInstance(requireActivity(), app.countryISOCode)
                                        }
                                    }
                                    // One divider goes under the whole list, not between the rows.
                                    val dv = View(requireActivity())
                                    dv.setBackgroundColor(theme.getColor("key_dividerGrey"))
                                    verifyLyt.addView(dv, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))
                                } else
                                    tvVerify.visibility = View.VISIBLE
                            }
                        }, {
                            // A failed request shows the verify text, just like an empty list, if
                            // the fragment is still attached.
                            this@EditAccountFragment.activity?.runOnUiThread {
                                if (isAdded) tvVerify.visibility = View.VISIBLE
                            }
                        })
                )

                // Joins emoji and status text with a space, then trims. A null emoji with status
                // 'Busy' gives ' Busy', trimmed to 'Busy'; with no custom status, the placeholder
                // string is used.
                rowStatus.nameTv.text = String.format(
                    "%s %s",
                    if (emoji != null) emoji else "",
                    if (!customStatus.isNullOrEmpty()) customStatus else getString(R.string.set_custom_status)
                ).trim()
                // valueOf needs state to match an OnlineState constant name exactly. Any other
                // value throws, the catch at the end logs it, and the name, username, email and
                // avatar steps are skipped.
                rowStatus.valueTv.text =
                    CustomStatusDialog.getStatusString(
                        requireContext(),
                        PublicProfile.OnlineState.valueOf(state)
                    )


                // Only setInfo(true) overwrites the name fields; setInfo(false) keeps whatever the
                // user has typed.
                if (firstOpen) {
                    firstNameEdt.setText(firstName)
                    lastNameEdt.setText(lastName)
                }
                // A null username shows as empty text; otherwise it gets an @ prefix, so 'sam'
                // becomes '@sam'.
                rowUsername.setText(if (userName != null) "@$userName" else "")

                // Only the first email is shown. With none, only the label changes to the
                // add-email text.
                if (emails.isNotEmpty()) {
                    val email = emails[0]
                    rowEmail.setName(R.string.change)
                    rowEmail.setText(email.email)
                } else {
                    rowEmail.setName(R.string.add_email)
                }

                avatarImg.showAvatar(this, thumb = false, showState = true)
            }

        } catch (e: Exception) {
            Log.e(TAG, "setInfo: ${e.message}")
        }
    }

    /**
     * clear disposes every subscription in bag and leaves the container usable for later adds.
     */
    override fun onDestroy() {
        bag.clear()
        super.onDestroy()
    }

    /**
     * Entries are added in the order camera, gallery, delete, so the sheet's indexes 0, 1 and 2
     * map to them. Delete is offered only when the account has a remoteFileId.
     */
    private fun selectImage() {
        val items = ArrayList<SelectMenuItem>()
        items.add(SelectMenuItem(getString(R.string.camera), R.drawable.ic_photo_camera_black_24dp))
        items.add(SelectMenuItem(getString(R.string.gallery), R.drawable.ic_photo_black_24dp))
        if (account != null && account?.remoteFileId != null)
            items.add(SelectMenuItem(getString(R.string.delete), R.drawable.ic_delete_black_24dp))

        SelectMenuSheet(requireActivity(), null, items)
            .showDialog {
                when (it) {
                    0 -> onCameraClick()
                    1 -> onGalleryClick()
                    // Clears uploadedUrl and passes an empty file id to updateImage for the
                    // profile request.
                    2 -> {
                        uploadedUrl = null
                        updateImage("")
                    }
                    else -> {}
                }
            }
    }

    /**
     * Absolute path of the file the camera writes to. It is stored before the intent starts and
     * read back when the CAPTURE result arrives.
     */
    private var takePhotoUrl: String? = null

    /**
     * Both permission checks must pass; a failed camera check resumes through request code 22 in
     * onRequestPermissionsResult. The output file comes from AppUtils.generatePicturePath, and any
     * exception while building or starting the intent is only logged.
     */
    private fun onCameraClick() {
        if (AppPermissionUtils.checkCameraStoragePermission(this, 22)) {
            if (AppPermissionUtils.checkWriteExternalStorage(requireActivity(), 33)) {
                try {
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    val image = AppUtils.generatePicturePath()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val outputFileUri = FileProvider.getUriForFile(requireActivity(), "us.jalrelin.tamos.provider", image)
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image))
                    takePhotoUrl = image.absolutePath
                    startActivityForResult(takePictureIntent, CAPTURE)
                } catch (e: Exception) {
                    Log.e(TAG, "onCameraClick: ", e)
                }
            }
        }
    }

    /**
     * Opens the in-app photo picker with request code GALLERY; a missing permission resumes
     * through request code 11.
     */
    private fun onGalleryClick() {
        if (AppPermissionUtils.checkGalleryPermission(this, 11)) {
            PhotosActivity.getInstance(this, GALLERY, false, 2)
        }
    }

    /**
     * Reruns the matching action once permission is present, or shows a toast when it is not. The
     * check reads the current permission state, not grantResults.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            11 -> when {
                AppPermissionUtils.hasGalleryPermission(requireContext()) -> onGalleryClick()
                else -> AppUtils.toast(requireContext(), R.string.permission_not_granted)
            }
            22 -> when {
                AppPermissionUtils.hasCameraPermission(requireContext()) -> onCameraClick()
                else -> AppUtils.toast(requireContext(), R.string.permission_not_granted)
            }
        }
    }

    /**
     * Only RESULT_OK results are handled. Camera and gallery results both go to the cropper with a
     * fixed aspect ratio. The cropper's result comes back here under its own request code and
     * passes the cropped file path to uploadPhoto.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE) {
                // The captured file is registered with the gallery before cropping starts.
                ImageUtils.addMediaToGallery(takePhotoUrl)
                CropImage
                    .activity(takePhotoUrl)
                    .setFixAspectRatio(true)
                    .start(requireContext(), this)
            } else if (requestCode == GALLERY && data != null) {
                // The picker returns paths as a string list under this extra key. Only the first
                // entry is cropped, and an empty list is ignored.
                val listSelected = data.getStringArrayListExtra("RETRUN_EXTRA_NAME")
                if (listSelected != null) {
                    when (listSelected.size) {
                        0 -> {}
                        else -> CropImage
                            .activity(listSelected[0])
                            .setFixAspectRatio(true)
                            .start(requireContext(), this)
                    }
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // Crop finished
                val result = CropImage.getActivityResult(data)
                // uri.path is the local path of the cropped image; a null path skips the upload.
                val path = result.uri.path
                if (path != null)
                    uploadPhoto(path)

            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop failed
                val result = CropImage.getActivityResult(data)
                Log.e(TAG, "CropError: ${result.error.message}")
            }
        }
    }

    /**
     * Does nothing when offline. Otherwise it shows the spinner, then on an IO coroutine gets a
     * rotation-adjusted path from ImageUtils and stores it in uploadedUrl. It then collects the
     * upload task's flow into an UploadPhotoCollector bound to this fragment.
     */
    private fun uploadPhoto(photoPath: String) {

        if (ViewUtils.isOnline(requireActivity())) {
            imgProgress.visibility = View.VISIBLE

            CoroutineScope(Dispatchers.IO).launch {
                uploadedUrl = ImageUtils.changeImageRotation(photoPath)
                NCPCore.getInstance().getFile().addUploadTask(uploadedUrl!!)
                    .collect(UploadPhotoCollector(this@EditAccountFragment))
            }
        }

    }

    /**
     * Pops the top entry of the activity's fragment back stack. Back, the navigation icon, an
     * unchanged save and a successful name update all use it.
     */
    private fun finish() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * Sends only the two name parts, with the other arguments null. On success, the progress
     * dialog and the screen close. On error, if still attached, a timeout id shows the timeout
     * message and any other id the server-error message; OK retries with the same names and Cancel
     * just closes the dialog.
     */
    private fun updateName(firstName: String, lastName: String) {
        progressDialog.show()
        bag.add(
            NCPCore.getInstance().getAccount()
                .requestSetProfile(null, firstName, lastName, null)
                .subscribe({
                    progressDialog.dismiss()
                    finish()
                }, { error ->
                    if (!isAdded) return@subscribe
                    progressDialog.dismiss()
                    val err = error as EndpointError
                    when {
                        err.id == EndpointError.getRequestTimeOutError().id -> getString(R.string.request_timeout)

                        else -> getString(R.string.server_error)
                    }.let {
                        ViewUtils.getAlertDialog(
                            requireContext(), null, it
                        )
                            .setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
                            .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                                dialogInterface.dismiss()
                                updateName(firstName, lastName)
                            }.create().show()
                    }
                })
        )
    }

    /**
     * Sends only the avatar file id and does nothing without an activity. When connected, it shows
     * the spinner, toasts on success, and on failure offers the same timeout or server-error retry
     * dialog, retrying with the same id. When not connected, it hides the spinner and calls
     * setInfo(false), redrawing from the stored account without touching the name fields.
     */
    fun updateImage(fileId: String?) {
        if (activity != null) {
            if (AppUtils.isCoreConnected(requireActivity())) {
                imgProgress.visibility = View.VISIBLE
                bag.add(
                    NCPCore.getInstance().getAccount()
                        .requestSetProfile(null, null, null, fileId)
                        .subscribe({
                            AppUtils.toast(requireActivity(), R.string.avatar_updated)
                            imgProgress.visibility = View.GONE
                        }, { error ->
                            if (isAdded) {
                                imgProgress.visibility = View.GONE
                                val err = error as EndpointError
                                when {
                                    err.id == EndpointError.getRequestTimeOutError().id -> getString(R.string.request_timeout)

                                    else -> getString(R.string.server_error)
                                }.let {
                                    ViewUtils.getAlertDialog(
                                        requireContext(), null, it
                                    )
                                        .setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
                                        .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                                            dialogInterface.dismiss()
                                            updateImage(fileId)
                                        }.create().show()
                                }
                            }
                        })
                )
            } else {
                imgProgress.visibility = View.GONE
                setInfo(false)
            }
        }
    }

}
