/*
 * Builds a create-group or create-channel form entirely in code, and returns the new channel's id
 * to the caller. The form has a name, a description, an NSFW switch, a single-choice visibility,
 * and an optional list of the recipients passed in. An avatar is picked with the camera or the
 * gallery, cropped, and then uploaded on a coroutine scope. The upload fills in uploadedImgId and
 * clears the uploading flag, and the Next menu item refuses to continue while that flag is set.
 * createChannel then sends the collected fields through the chat kit's Rx call and finishes with
 * RESULT_OK. Rx subscriptions and the upload scope are both torn down in onDestroy.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.io.File
import java.io.Serializable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.ui.TouchImageView
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.imagecropper.CropImage
import nexus.chat.getChatKit
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.helpers.PhotosActivity
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.chat.ChatEditText
import nexus.chatui.widgets.rows.RowChannelRecipients
import nexus.chatui.widgets.rows.RowNameWithCheck
import nexus.chatui.widgets.rows.RowSettingsItem
import nexus.core.NCPCore
import nexus.core.controllers.FileTask
import nexus.core.controllers.getAccount
import nexus.core.controllers.getFile
import nexus.core.methods.publicmethods.PublicProfile

class CreateChannelActivity : BaseActivity() {

    /**
     * Id of the single menu item; onCreateOptionsMenu adds it and onOptionsItemSelected matches on
     * it.
     */
    private val MENU_DONE = 1
    /**
     * Holds one of "global", "private" or "entity", and is sent as the last argument of
     * createChannel. The default "global" matches the initially checked row and the initial
     * setTypeDesc call.
     */
    private var visibility = "global"
    /**
     * True only when EXTRA_TYPE is exactly "Group". Any other value, including a missing extra,
     * switches every label to its channel variant.
     */
    private var isGroup = true
    /**
     * Recipient ids taken from the intent, or an empty list when the extra is absent. When the
     * list is non-empty, the users card is built, and the same list is passed to createChannel.
     */
    private var accountIds = ArrayList<String>()
    /**
     * Holds the accounts lookup and every createChannel request, so onDestroy can dispose them
     * together.
     */
    private val bag = CompositeDisposable()
    /**
     * Upload work runs here on IO. The SupervisorJob keeps one failed child from cancelling the
     * scope, and onDestroy cancels the whole scope.
     */
    private val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private lateinit var nameEdt: ChatEditText
    private lateinit var tvTypeDesc: TextView
    /**
     * Set once a cropped image path arrives, and cleared by the Delete option. While it is true,
     * the name watcher leaves the image alone and the avatar sheet offers Delete.
     */
    private var haveAvatar = false
    private var nsfw = false
    private lateinit var descEdt: ChatEditText
    /**
     * Output file path handed to the camera. onActivityResult reads it back for CAPTURE, because
     * the camera result carries no path of its own.
     */
    private var takePhotoVideoPath: String? = null
    private var localImgPath: String? = null
    internal lateinit var tvSetImage: TextView
    internal lateinit var imgProgress: ProgressBar
    internal lateinit var imageView: TouchImageView
    /**
     * File id reported by a SUCCESS upload status. It stays null until then, or after Delete, and
     * is passed as the channel image to createChannel.
     */
    internal var uploadedImgId: String? = null
    /**
     * True from the start of uploadPhoto until a CANCELLED, SUCCESS or ERROR status. While true,
     * the Next item shows a wait toast instead of creating the channel.
     */
    internal var uploading = false
    private lateinit var rowEntity: RowNameWithCheck
    private lateinit var rowPrivate: RowNameWithCheck
    private lateinit var rowGlobal: RowNameWithCheck

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate; this screen supplies its own Toolbar below.
        haveActionBar = false
        super.onCreate(savedInstanceState)

        val type = intent.getStringExtra(EXTRA_TYPE)
        // Only an exact "Group" selects group wording; for example, "group" in lower case would
        // select channel wording.
        isGroup = (type == "Group")
        accountIds = intent.getStringArrayListExtra(EXTRA_ACCOUNT_IDS) ?: ArrayList()

        val font = Theme.font_2

        val rootView = LinearLayout(this)
        rootView.orientation = LinearLayout.VERTICAL
        setContentView(rootView, ViewUtils.linearMatchMatch())

        // ActionBar
        val toolbar = Toolbar(this)
        rootView.addView(toolbar)
        toolbar.popupTheme = nexus.appui.R.style.AppTheme_PopupOverlay
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        // Registering the toolbar as the support action bar is what makes the Next item from
        // onCreateOptionsMenu appear in it.
        setSupportActionBar(toolbar)
        supportActionBar?.elevation = 10f

        // ALL BODY
        val bodyScroll = ScrollView(this)
        // Stretches the content to at least the scroll view's height when the form is shorter than
        // the screen.
        bodyScroll.isFillViewport = true
        bodyScroll.setBackgroundColor(theme.getColor("key_mainBackground"))
        rootView.addView(bodyScroll, ViewUtils.linearMatchMatch())
        setActivityTitle(getString(if (isGroup) R.string.new_group else R.string.new_channel), true)

        // MAIN LINEAR
        val mainLinear = LinearLayout(this)
        mainLinear.isFocusable = true
        mainLinear.isFocusableInTouchMode = true
        mainLinear.orientation = LinearLayout.VERTICAL
        bodyScroll.addView(mainLinear, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val pdg = Theme.dp(10f)

        // NAME LYT
        val cardName = CardView(this)
        mainLinear.addView(cardName, ViewUtils.linearMatchWrap()
                .also { it.setMargins(ViewUtils.cardMargin, Theme.dp(20f), ViewUtils.cardMargin, pdg) })
        cardName.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardName.radius = ViewUtils.cardRadius
        cardName.cardElevation = Theme.dp(1f).toFloat()

        val nameLyt = LinearLayout(this)
        cardName.addView(nameLyt, ViewUtils.cardMatchWrap())
        nameLyt.orientation = LinearLayout.VERTICAL

        // IMAGE LYT
        val imgLyt = LinearLayout(this)
        nameLyt.setPadding(Theme.dp(20f), 0, 0, 0)
        nameLyt.addView(imgLyt, ViewUtils.linearMatchWrap())
        imgLyt.orientation = LinearLayout.HORIZONTAL
        imgLyt.gravity = Gravity.CENTER_VERTICAL

        val frameImage = FrameLayout(this)
        // A 90dp square frame stacks the avatar image with a centred progress bar that is shown
        // only during uploads.
        imgLyt.addView(frameImage, Theme.dp(90f), Theme.dp(90f))

        imageView = TouchImageView(this)
        frameImage.addView(imageView, ViewUtils.frameMatchMatch()
                .also { it.setMargins(0, pdg, pdg, pdg) })
        imageView.isClickable = true
        imageView.isFocusable = true
        imageView.setImageResource(R.drawable.ic_avatar)

        imgProgress = ProgressBar(this)
        imgProgress.visibility = View.GONE
        frameImage.addView(imgProgress, ViewUtils.frameWrapWrap(Gravity.CENTER))

        nameEdt = ChatEditText(this)
        imgLyt.addView(nameEdt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        nameEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        nameEdt.setHintTextColor(theme.getColor("key_greyColor"))
        nameEdt.ellipsize = TextUtils.TruncateAt.END
        // Caps the name at 256 characters; the description uses the same cap.
        nameEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256))
        nameEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        nameEdt.isSingleLine = true
        nameEdt.setEmojiSize(Theme.dp(20f))
        nameEdt.typeface = font
        nameEdt.setHint(if (isGroup) R.string.group_name else R.string.channel_name)
        // Until a real photo is chosen, the avatar tracks the typed name with a generated
        // placeholder. Text that trims to nothing, such as "  ", falls back to the default icon.
        nameEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (haveAvatar) return
                if (charSequence.toString().trim().isNotEmpty()) {
                    imageView.setImageDrawable(ViewUtils.getEmptyAvatar(charSequence.toString()))
                } else {
                    imageView.setImageResource(R.drawable.ic_avatar)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        val line = View(this)
        nameLyt.addView(line, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(1f), 0f))
        line.setBackgroundColor(theme.getColor("key_dividerGrey"))

        // IMAGE SET
        tvSetImage = TextView(this)
        nameLyt.addView(tvSetImage, ViewUtils.linearMatchWrap())
        tvSetImage.setTextColor(theme.getColor("key_primaryColor"))
        tvSetImage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvSetImage.setPadding(0, Theme.dp(8f), pdg, pdg)
        tvSetImage.setBackgroundResource(ViewUtils.selectableResId(this))
        // Opens the camera/gallery/delete sheet.
        tvSetImage.setOnClickListener { setAvatar() }
        tvSetImage.setText(if (isGroup) R.string.set_group_photo else R.string.set_channel_photo)


        // DESC
        var cardLayoutPrm = ViewUtils.linearMatchWrap()
        cardLayoutPrm.setMargins(ViewUtils.cardMargin, pdg, ViewUtils.cardMargin, pdg)
        val cardDesc = CardView(this)
        mainLinear.addView(cardDesc, cardLayoutPrm)
        cardDesc.radius = ViewUtils.cardRadius
        cardDesc.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardDesc.cardElevation = Theme.dp(1f).toFloat()

        descEdt = ChatEditText(this)
        cardDesc.addView(descEdt, ViewUtils.cardMatchWrap().also { it.setMargins(Theme.dp(20f), 0, Theme.dp(20f), 0) })
        descEdt.typeface = font
        descEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        descEdt.setHintTextColor(theme.getColor("key_greyColor"))
        descEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256))
        descEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        descEdt.setEmojiSize(Theme.dp(20f))
        descEdt.setHint(R.string.description)

        val descTv = TextView(this)
        mainLinear.addView(descTv, ViewUtils.linearMatchWrap())
        descTv.typeface = font
        descTv.setTextColor(theme.getColor("key_greyColor"))
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        descTv.setPadding(ViewUtils.descPadding, 0, ViewUtils.descPadding, pdg)
        descTv.setText(if (isGroup) R.string.desc_group_text else R.string.desc_channel_text)


        // NSFW
        cardLayoutPrm = ViewUtils.linearMatchWrap()
        cardLayoutPrm.setMargins(ViewUtils.cardMargin, pdg, ViewUtils.cardMargin, pdg)

        val cardNfsw = CardView(this)
        mainLinear.addView(cardNfsw, cardLayoutPrm)
        cardNfsw.radius = ViewUtils.cardRadius
        cardNfsw.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardNfsw.cardElevation = Theme.dp(1f).toFloat()

        val nsfwLyt = RowSettingsItem(this, true)
        cardNfsw.addView(nsfwLyt, ViewUtils.cardMatchWrap())
        nsfwLyt.setName(R.string.nsfw)
        // The switch's state is mirrored into nsfw, and clicking anywhere on the row toggles it,
        // which fires this listener.
        nsfwLyt.setOnCheckedChangeListener { _, isChecked -> nsfw = isChecked }
        nsfwLyt.setOnClickListener { nsfwLyt.toggle() }

        val nsfwDesc = TextView(this)
        mainLinear.addView(nsfwDesc, ViewUtils.linearMatchWrap())
        nsfwDesc.typeface = font
        nsfwDesc.setTextColor(theme.getColor("key_greyColor"))
        nsfwDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        nsfwDesc.setPadding(ViewUtils.descPadding, 0, ViewUtils.descPadding, pdg)
        nsfwDesc.setText(R.string.nsfw_desc)

        // TYPES
        cardLayoutPrm = ViewUtils.linearMatchWrap()
        cardLayoutPrm.setMargins(ViewUtils.cardMargin, pdg, ViewUtils.cardMargin, pdg)

        val cardType = CardView(this)
        mainLinear.addView(cardType, cardLayoutPrm)
        cardType.radius = ViewUtils.cardRadius
        cardType.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardType.cardElevation = Theme.dp(1f).toFloat()

        val typeLinear = LinearLayout(this)
        cardType.addView(typeLinear, ViewUtils.cardMatchWrap())
        typeLinear.orientation = LinearLayout.VERTICAL

        val typeTv = TextView(this)
        typeLinear.addView(typeTv, ViewUtils.linearMatchWrap())
        typeTv.typeface = font
        typeTv.setText(if (isGroup) R.string.group_type else R.string.channel_type)
        typeTv.setTextColor(theme.getColor("key_primaryColor"))
        typeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        typeTv.setPadding(Theme.dp(20f), Theme.dp(5f), pdg, 0)

        // The three type rows act as a single choice. Only the global row's check starts visible,
        // and each click goes through setVisibility, which shows exactly one check.
        rowGlobal = RowNameWithCheck(this)
        typeLinear.addView(rowGlobal, ViewUtils.linearMatchWrap())
        rowGlobal.tvName.setText(if (isGroup) R.string.global_group else R.string.global_channel)
        rowGlobal.check.visibility = View.VISIBLE
        rowGlobal.setOnClickListener { setVisibility("global") }

        var l = View(this)
        // The same layout params object is reused for both dividers between the type rows.
        val lpr = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(1f), 0f)
        lpr.marginStart = Theme.dp(20f)
        typeLinear.addView(l, lpr)
        l.setBackgroundColor(theme.getColor("key_dividerGrey"))

        rowPrivate = RowNameWithCheck(this)
        typeLinear.addView(rowPrivate, ViewUtils.linearMatchWrap())
        rowPrivate.tvName.setText(if (isGroup) R.string.private_group else R.string.private_channel)
        rowPrivate.check.visibility = View.GONE
        rowPrivate.setOnClickListener { setVisibility("private") }

        l = View(this)
        typeLinear.addView(l, lpr)
        l.setBackgroundColor(theme.getColor("key_dividerGrey"))

        rowEntity = RowNameWithCheck(this)
        typeLinear.addView(rowEntity, ViewUtils.linearMatchWrap())
        rowEntity.tvName.setText(if (isGroup) R.string.entity_group else R.string.entity_channel)
        rowEntity.check.visibility = View.GONE
        rowEntity.setOnClickListener { setVisibility("entity") }

        tvTypeDesc = TextView(this)
        mainLinear.addView(tvTypeDesc, ViewUtils.linearMatchWrap())
        tvTypeDesc.typeface = font
        tvTypeDesc.setTextColor(theme.getColor("key_greyColor"))
        tvTypeDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvTypeDesc.setPadding(ViewUtils.descPadding, 0, ViewUtils.descPadding, pdg)
        // Shows the explanation for the default "global" visibility, until setVisibility replaces
        // it.
        setTypeDesc("global")


        // USERS
        if (accountIds.size > 0) {
            cardLayoutPrm = ViewUtils.linearMatchWrap()
            cardLayoutPrm.setMargins(ViewUtils.cardMargin, pdg, ViewUtils.cardMargin, pdg)

            val cardUsers = CardView(this)
            mainLinear.addView(cardUsers, cardLayoutPrm)
            cardUsers.radius = ViewUtils.cardRadius
            cardUsers.setCardBackgroundColor(theme.getColor("key_blockView"))
            cardUsers.cardElevation = Theme.dp(1f).toFloat()

            val usersLyt = LinearLayout(this)
            cardUsers.addView(usersLyt, ViewUtils.cardMatchWrap())
            usersLyt.orientation = LinearLayout.VERTICAL

            // Accounts are posted to the UI thread, and rows are built only if the activity is
            // still alive. The error consumer is empty, so a failed lookup leaves the card empty.
            bag.add(getAccount(NCPCore.getInstance()).getAccounts(accountIds.toTypedArray())
                    .subscribe({ accounts ->
                        runOnUiThread {
                            if (!this@CreateChannelActivity.isDestroyed && !this@CreateChannelActivity.isFinishing) {
                                for ((i, account) in accounts.withIndex()) {
                                    val rowProfile = RowChannelRecipients(this)
                                    usersLyt.addView(rowProfile, ViewUtils.linearMatchWrap())
                                    rowProfile.nameLyt.showCategory(account)
                                    rowProfile.avatarImg.showAvatar(account, true)
                                    rowProfile.nameLyt.nameTv.text = account.displayName

                                    // Offline, the last-seen line is hidden. Online, any state
                                    // other than OFF shows "online", and OFF shows a relative
                                    // last-seen text only when lastSeen is positive.
                                    if (NCPCore.getInstance().network.isConnected) {
                                        if (account.state != PublicProfile.OnlineState.OFF.name) {
                                            rowProfile.lastSeenTv.visibility = View.VISIBLE
                                            rowProfile.lastSeenTv.text = getString(R.string.online)
                                        } else {
                                            if (account.lastSeen > 0) {
                                                rowProfile.lastSeenTv.text = ChatUiUtils.getOnlineText(this, account.lastSeen)
                                                rowProfile.lastSeenTv.visibility = View.VISIBLE
                                            } else {
                                                rowProfile.lastSeenTv.visibility = View.GONE
                                            }
                                        }
                                    } else {
                                        rowProfile.lastSeenTv.visibility = View.GONE
                                    }

                                    // Dividers go between rows, counted against the requested id
                                    // count. For example, with 3 ids the dividers follow rows 0
                                    // and 1.
                                    if (i < this@CreateChannelActivity.accountIds.size - 1) {
                                        val dv = View(this)
                                        val llLp = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(1f), 0f)
                                        llLp.leftMargin = Theme.dp(60f)
                                        usersLyt.addView(dv, llLp)
                                        dv.setBackgroundColor(theme.getColor("key_dividerGrey"))
                                    }
                                }
                            }
                        }
                    }, {}))
        }
    }

    /**
     * Maps a visibility value to its group or channel explanation. An unknown value leaves the
     * current text unchanged.
     */
    private fun setTypeDesc(type: String) {
        when (type) {
            "global" -> {
                tvTypeDesc.setText(if (isGroup) R.string.global_group_text else R.string.global_channel_text)
            }
            "private" -> {
                tvTypeDesc.setText(if (isGroup) R.string.private_group_text else R.string.private_channel_text)
            }
            "entity" -> {
                tvTypeDesc.setText(if (isGroup) R.string.entity_group_text else R.string.entity_channel_text)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Always shown as an action labelled Next, not folded into the overflow.
        menu.add(0, MENU_DONE, 0, R.string.next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The checks run in order: the core must be connected, the raw name must be non-empty,
            // and no upload may be running. A failed name check puts an error on the field instead
            // of sending anything.
            MENU_DONE -> {
                if (ChatUiUtils.isCoreConnected(this)) {
                    if (!TextUtils.isEmpty(nameEdt.text.toString())) {
                        if (!uploading) {
                            createChannel(accountIds)
                        } else {
                            Toast.makeText(this, R.string.wait_upload_photo, Toast.LENGTH_LONG).show()
                        }
                    } else {
                        nameEdt.error = getString(if (isGroup) R.string.group_name_required else R.string.channel_name_required)
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Updates the explanation, shows the check on the chosen row only, and stores the value that
     * createChannel will send.
     */
    private fun setVisibility(visibility: String) {
        setTypeDesc(visibility)
        when (visibility) {
            "global" -> {
                rowGlobal.check.visibility = View.VISIBLE
                rowPrivate.check.visibility = View.GONE
                rowEntity.check.visibility = View.GONE
            }
            "private" -> {
                rowPrivate.check.visibility = View.VISIBLE
                rowGlobal.check.visibility = View.GONE
                rowEntity.check.visibility = View.GONE
            }
            "entity" -> {
                rowEntity.check.visibility = View.VISIBLE
                rowPrivate.check.visibility = View.GONE
                rowGlobal.check.visibility = View.GONE
            }
        }
        this.visibility = visibility
    }

    /**
     * Sheet positions follow insertion order: 0 camera, 1 gallery, 2 delete. Position 2 exists
     * only when haveAvatar is true.
     */
    private fun setAvatar() {
        ViewUtils.hideKeyboard(this)
        val selectMenuItems = ArrayList<SelectMenuItem>()
        selectMenuItems.add(SelectMenuItem(getString(R.string.camera), R.drawable.ic_photo_camera_black_24dp))
        selectMenuItems.add(SelectMenuItem(getString(R.string.gallery), R.drawable.ic_photo_black_24dp))
        if (haveAvatar) {
            selectMenuItems.add(SelectMenuItem(getString(R.string.delete), R.drawable.ic_delete_black_24dp))
        }
        SelectMenuSheet(this, null, selectMenuItems).showDialog { position ->
            when (position) {
                0 -> {
                    onCameraClick()
                }
                1 -> {
                    onGalleryClick()
                }
                2 -> {
                    // Deleting forgets the uploaded id so createChannel sends no image, and it
                    // re-enables the name-based placeholder.
                    uploadedImgId = null
                    haveAvatar = false
                    imageView.setImageResource(R.drawable.ic_avatar)
                }

            }
        }
    }

    private fun onCameraClick() {
        // 22: camera permission request code
        val perm = AppPermissionUtils.checkCameraPermission(this, 22)
        if (!perm) return
        try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val photoFile = ChatUiUtils.generatePicturePath()
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this, packageName + ".provider", photoFile))
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                }
                // If generatePicturePath returns null, the camera still starts without an output
                // file, and this path keeps its previous value.
                takePhotoVideoPath = photoFile.absolutePath
            }
            startActivityForResult(takePictureIntent, CAPTURE)
        } catch (e: Exception) {
            Log.e(TAG, "onCameraClick: ", e)
        }

    }

    private fun onGalleryClick() {
        // 11: gallery permission request code
        val perm = AppPermissionUtils.checkGalleryPermission(this, 11)
        // The picker reports back under GALLERY with the chosen paths in the result intent.
        if (perm) PhotosActivity.getInstance(this, 2, false, GALLERY)
    }

    /**
     * Codes 11 and 22 match those passed by onGalleryClick and onCameraClick. Permission is
     * re-read here, and the original action is retried, or a toast explains the refusal.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            11 -> {
                if (AppPermissionUtils.hasGalleryPermission(this)) {
                    onGalleryClick()
                } else {
                    ChatUiUtils.toast(this, R.string.permission_not_granted)
                }
            }
            22 -> {
                if (AppPermissionUtils.hasCameraPermission(this)) {
                    onCameraClick()
                } else {
                    ChatUiUtils.toast(this, R.string.permission_not_granted)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data is ignored for every request code except CAPTURE, whose photo is
        // written to the given output file.
        if (resultCode == Activity.RESULT_OK && (data != null || requestCode == CAPTURE)) {
            // The image flow runs camera or gallery, then the crop screen, then the crop result,
            // then uploadPhoto. The crop is started with a fixed aspect ratio.
            when (requestCode) {
                CAPTURE -> {
                    localImgPath = takePhotoVideoPath
                    ChatImageUtils.addMediaToGallery(localImgPath)
                    if (localImgPath != null) CropImage.activity(takePhotoVideoPath).setFixAspectRatio(true).start(this)
                }
                GALLERY -> {
                    // Only the first selected path is used; an empty or missing list does nothing.
                    val listSelected = data!!.getStringArrayListExtra("RETRUN_EXTRA_NAME")
                    if (listSelected != null && listSelected.size > 0) {
                        localImgPath = listSelected[0]
                        if (localImgPath != null) CropImage.activity(localImgPath).setFixAspectRatio(true).start(this)
                    }
                }
                // crop result
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    // A crop result without a URI or path is dropped. Otherwise haveAvatar is set
                    // before the upload begins, so typing no longer replaces the image even while
                    // it uploads.
                    val resultUri = CropImage.getActivityResult(data!!).uri
                    if (resultUri != null) {
                        resultUri.path?.let { path ->
                            haveAvatar = true
                            uploadPhoto(path)
                        }
                    }
                }
                // crop error
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    val error = CropImage.getActivityResult(data!!).error
                    Log.e(TAG, "CropError: " + error.message)
                }
            }
        }
    }

    /**
     * The path is always recorded, but while offline nothing else happens and no message is shown.
     * Online, the progress bar shows and the photo button is disabled until a terminal upload
     * status re-enables it.
     */
    private fun uploadPhoto(photoPath: String) {
        localImgPath = photoPath
        if (ViewUtils.isOnline(this)) {
            imgProgress.visibility = View.VISIBLE
            tvSetImage.isEnabled = false
            uploading = true
            uploadScope.launch {
                // Rotation runs on the IO scope; only the preview load switches to Main.
                val path = ChatImageUtils.changeImageRotation(photoPath)
                // The rounded preview is shown before the upload finishes. SUCCESS keeps it, while
                // CANCELLED and ERROR swap it back to the default icon.
                withContext(Dispatchers.Main) {
                    // Connectivity is checked again after the rotation step. The preview is set
                    // only if the device is still online.
                    if (ViewUtils.isOnline(this@CreateChannelActivity)) {
                        GlideApp.with(ChatUiController.getAppContext())
                                .asBitmap()
                                .load(File(path))
                                .placeholder(R.drawable.ic_avatar)
                                .circleCrop()
                                .into(imageView)
                        uploading = true
                    }
                }
                // Collecting the upload flow suspends this coroutine until the flow ends, or until
                // onDestroy cancels uploadScope. Each status is posted to the UI thread.
                val flowTask = getFile(NCPCore.getInstance()).addUploadTask(path)
                flowTask.collect { fileTask ->
                    runOnUiThread {
                        // Only the three terminal states act; any other state, such as progress,
                        // is ignored. Each terminal state clears uploading, so Next works again.
                        when (fileTask.status.state) {
                            FileTask.State.CANCELLED -> {
                                uploading = false
                                ChatUiUtils.toast(this@CreateChannelActivity, R.string.error_upload_file)
                                imgProgress.visibility = View.GONE
                                imageView.setImageResource(R.drawable.ic_avatar)
                                tvSetImage.isEnabled = true
                            }
                            FileTask.State.SUCCESS -> {
                                uploading = false
                                uploadedImgId = fileTask.status.result
                                imgProgress.visibility = View.GONE
                                tvSetImage.isEnabled = true
                            }
                            FileTask.State.ERROR -> {
                                uploading = false
                                ChatUiUtils.toast(this@CreateChannelActivity, R.string.error_upload_file)
                                imgProgress.visibility = View.GONE
                                imageView.setImageResource(R.drawable.ic_avatar)
                                tvSetImage.isEnabled = true
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * The name and description are trimmed, and an empty description is sent as null. The channel
     * type is re-read from the intent rather than from isGroup.
     */
    private fun createChannel(accountIds: ArrayList<String>) {
        ViewUtils.hideKeyboard(this)
        if (ChatUiUtils.isCoreConnected(this)) {
            val title = nameEdt.text.toString().trim()
            val desc = descEdt.text.toString().trim()

            val channelType: String = intent.getStringExtra(EXTRA_TYPE)!!
            getProgressDialog().show()

            bag.add(getChatKit(NCPCore.getInstance()).channel
                    .createChannel(channelType, accountIds.toTypedArray(), null, null, title,
                            if (desc.isEmpty()) null else desc, null, uploadedImgId, nsfw, visibility)
                    .subscribe({ channelObject ->
                        getProgressDialog().dismiss()
                        sendResult(channelObject.channelId!!)
                    }, {
                        getProgressDialog().dismiss()
                        // Any failure shows a timeout dialog. OK re-runs createChannel, which
                        // reads the current fields again and repeats the connection check.
                        val builder = ViewUtils.getAlertDialog(this, null, getString(R.string.request_timeout))
                        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        builder.setPositiveButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            createChannel(accountIds)
                        }
                        dialog = builder.create()
                        dialog?.show()
                    }))
        }
    }

    /**
     * The id goes under RESULT_CHANNEL_ID. When this activity is hosted inside a parent activity,
     * the result is set on the parent instead, and then this activity finishes.
     */
    private fun sendResult(channelId: String) {
        val bundle = Intent()
        bundle.putExtra(RESULT_CHANNEL_ID, channelId)
        if (this.parent == null)
            this.setResult(Activity.RESULT_OK, bundle)
        else
            this.parent.setResult(Activity.RESULT_OK, bundle)
        finish()
    }

    override fun onDestroy() {
        // bag.clear disposes every pending subscription, and cancelling the scope stops any upload
        // collection. Later UI callbacks then cannot touch the destroyed views.
        isGroup = true
        bag.clear()
        uploadScope.cancel()
        super.onDestroy()
    }

    companion object {
        const val TAG = "CreateChannelActivity"
        const val EXTRA_TYPE = "EXTRA_TYPE"
        const val EXTRA_ACCOUNT_IDS = "EXTRA_ACCOUNT_IDS"
        /**
         * Request codes 44 and 33 differ from the permission codes 11 and 22, so onActivityResult
         * and onRequestPermissionsResult never confuse them.
         */
        private const val GALLERY = 44
        private const val CAPTURE = 33
        const val RESULT_CHANNEL_ID = "CHANNEL_ID"

        @JvmStatic
        fun getInstance(activity: Activity, channelType: String, accountIds: ArrayList<String>?, requestCode: Int) {
            val intent = Intent(activity, CreateChannelActivity::class.java)
            intent.putExtra(EXTRA_TYPE, channelType)
            intent.putExtra(EXTRA_ACCOUNT_IDS, accountIds as Serializable?)
            activity.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        fun getInstance(fragment: BaseFragment, channelType: String, accountIds: ArrayList<String>?, requestCode: Int) {
            val intent = Intent(fragment.context, CreateChannelActivity::class.java)
            intent.putExtra(EXTRA_TYPE, channelType)
            intent.putExtra(EXTRA_ACCOUNT_IDS, accountIds as Serializable?)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
