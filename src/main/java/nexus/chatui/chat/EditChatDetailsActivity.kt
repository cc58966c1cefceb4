/*
 * Lets a user edit a chat channel or group: its name, description and avatar, plus entry points to
 * its type, roles and black list. onCreate builds the whole screen in code, then loads the channel
 * by the id in the intent and reloads it on every channelUpdates emission. Each load stores the
 * channel and runs setInfo, which fills the fields and shows the role, access and black list cards
 * according to the current account's role. Avatar changes go from camera or gallery to the crop
 * screen and then to uploadPhoto, while removal calls changeIcon. Saving chains setNewTitle,
 * checkDesc and setNewDesc and closes the screen at the end, and all Rx subscriptions share bag,
 * which is cleared in onDestroy.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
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
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.imagecropper.CropImage
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chatui.R
import nexus.chatui.helpers.PhotosActivity
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.chat.ChatEditText
import nexus.chatui.widgets.rows.RowChatDetailsItem
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicChannel
import java.io.File

/**
 * Start it through getInstance so EXTRA_CHAT_ID carries the channel id; without that id nothing is
 * loaded and the fields stay empty.
 */
class EditChatDetailsActivity : BaseActivity() {
    /**
     * Role of the current account in this channel, set by setInfo from the member list; while it
     * is null the add-role row and the role rows do nothing on tap.
     */
    private var myRole: ChannelRoleObject? = null
    /**
     * Latest loaded channel, replaced on every getChannel success; it is null before the first
     * load, so most handlers guard with channel?. and do nothing until it arrives.
     */
    private var channel : ChannelObject? = null
    private lateinit var chatImg : AvatarImageView
    private lateinit var nameEdt : ChatEditText
    private lateinit var descEdt : ChatEditText
    private lateinit var rolesLyt : LinearLayout
    private lateinit var cardRoles : CardView
    private lateinit var cardAccess : CardView
    private lateinit var cardBlack : CardView
    private lateinit var chanType: RowChatDetailsItem
    private lateinit var accessTv : TextView
    private lateinit var roleDesc : TextView
    lateinit var imgProgress: ProgressBar
    /**
     * Holds every Rx subscription made here, including one per getChannel call and one per save or
     * icon request, so onDestroy can dispose them together.
     */
    private val bag = CompositeDisposable()
    /**
     * Copy of the channel's isGroup made by setInfo, read when saving to pick the group or channel
     * wording of the empty-name error.
     */
    private var isGroup = false
    /**
     * Absolute path of the file the camera was asked to write into; the CAPTURE result is handled
     * through this path rather than through the returned Intent.
     */
    private var takePhotoVideoPath: String? = null
    /**
     * Offers camera, gallery and, only when the channel already has a remote icon, delete. The
     * sheet reports the tapped index, so index 2 can come back only in that three-item case. Does
     * nothing before the channel is loaded.
     */
    private fun setAvatar() {
        ViewUtils.hideKeyboard(activity)
        channel?.run {
            val items = ArrayList<SelectMenuItem>()
            items.add(SelectMenuItem(getString(R.string.camera), R.drawable.ic_photo_camera_black_24dp))
            items.add(SelectMenuItem(getString(R.string.gallery), R.drawable.ic_photo_black_24dp))
            if (remoteFileId != null)
                items.add(SelectMenuItem(getString(R.string.delete), R.drawable.ic_delete_black_24dp))
            SelectMenuSheet(activity, null, items)
                .showDialog {
                    when (it) {
                        0 -> {
                            onCameraClick()
                        }
                        1 -> {
                            onGalleryClick()
                        }
                        2 -> {
                            // Removal sends an empty icon id, and changeIcon treats an empty
                            // argument as a removal when it chooses its toast.
                            channelId?.run {
                                changeIcon("")
                            }
                        }
                    }
                }
        }
    }

    /**
     * Checks camera permission and then storage permission. Because of &&, the check stops at the
     * first missing permission, and each check uses its own request code (22, 33) so
     * onRequestPermissionsResult can call back in here after the grant.
     */
    private fun onCameraClick() {
        if (AppPermissionUtils.checkCameraPermission(this, 22)
            && AppPermissionUtils.checkWriteExternalStorage(this, 33)
        )  {
                try {
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    val photoFile: File? = ChatUiUtils.generatePicturePath()
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                    this, "$packageName.provider", photoFile
                                )
                            )
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        } else
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                        // Kept so the CAPTURE branch of onActivityResult can find the photo.
                        takePhotoVideoPath = photoFile.absolutePath
                    }
                    // CAPTURE pairs this launch with the first branch of onActivityResult.
                    startActivityForResult(takePictureIntent, CAPTURE)
                } catch (e: Exception){
                    Log.e(TAG, "onCameraClick: ", e)
                }
        }
    }

    private fun onGalleryClick() {
        // Gallery permission uses request code 11; the picker answers under GALLERY with a list of
        // paths.
        if (AppPermissionUtils.checkGalleryPermission(this, 11)) {
            PhotosActivity.getInstance(this, GALLERY, false, 2)
        }
    }


    /**
     * Each code re-runs the click that asked for the permission. Code 22 re-enters onCameraClick,
     * which then asks for storage under 33 if needed, so a first camera use may pass through here
     * twice before the camera opens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            22 -> {
                if (AppPermissionUtils.hasCameraPermission(this)) {
                    onCameraClick()
                } else {
                    ChatUiUtils.toast(this, R.string.permission_not_granted)
                }
            }
            33 -> {
                // For code 33 the outcome is taken from grantResults, and an empty array, as when
                // the request is interrupted, counts as a refusal.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    onCameraClick()
                } else {
                    ChatUiUtils.toast(this, R.string.permission_not_granted)
                }
            }
            11 -> {
                if (AppPermissionUtils.hasGalleryPermission(this))
                    onGalleryClick()
                else
                    ChatUiUtils.toast(this, R.string.permission_not_granted)
            }
        }
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled camera, picker or crop changes nothing.
     * Camera and gallery both lead to the crop screen with a fixed aspect ratio, and the crop
     * result leads to the upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CAPTURE -> {
                    // Registers the new photo with the gallery before cropping.
                    ChatImageUtils.addMediaToGallery(takePhotoVideoPath)
                    val channelObj = channel
                    val path = takePhotoVideoPath
                    // Cropping starts only once a channel with an id is loaded and the path is
                    // known; otherwise the photo is kept but the avatar is not changed.
                    if (channelObj != null && channelObj.channelId != null && path != null) {
                        CropImage.activity(path)
                            .setFixAspectRatio(true)
                            .start(this)
                    }
                }
                GALLERY -> {
                    data?.run {
                        // Only the first returned path is cropped; an empty list or a missing
                        // extra does nothing.
                        val paths = getStringArrayListExtra("RETRUN_EXTRA_NAME")
                        if (paths != null && paths.size > 0){
                            val channelObj = channel
                            if (channelObj != null && channelObj.channelId != null && paths[0] != null) {
                                CropImage.activity(paths[0])
                                    .setFixAspectRatio(true)
                                    .start(this@EditChatDetailsActivity)
                            }
                        }
                    }
                }
                // The result of the crop screen started with CropImage.activity(...).start(this);
                // the cropped file's URI path is uploaded.
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    result.uri?.run {
                        path?.run {
                            // this@run is the URI path of the cropped file. The upload runs on the
                            // IO dispatcher so that file and network work stay off the main
                            // thread.
                            CoroutineScope(Dispatchers.IO).launch { uploadPhoto(this@run) }
                        }
                    }
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    val error = CropImage.getActivityResult(data).error
                    Log.e(TAG, "CropError: ${error.message}")
                }
            }

        }

    }
    /**
     * Builds the layout in code: a scroll view holds a vertical column of cards for the name and
     * avatar action, the description, the group type, the roles with their description text, and
     * the black list. The type, roles and black list cards start hidden, and setInfo decides which
     * ones to show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val typeface = Theme.font_2
        // May be null, in which case no channel is loaded and no updates are observed.
        val chId = intent.getStringExtra(EXTRA_CHAT_ID)
        // Pixel values for 10dp and 5dp, reused as margins and paddings throughout.
        val m10 = Theme.dp(10f)
        val m5 = Theme.dp(5f)
        val scrollView = NestedScrollView(this)
        scrollView.setLayoutParams(ViewUtils.scrollMatchMatch())
        scrollView.clipToPadding = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scrollView)
        setActivityTitle(getString(R.string.edit), true)
        val mainLinear = LinearLayout(this)
        // Here -1 is MATCH_PARENT for both width and height.
        scrollView.addView(mainLinear, -1, -1)
        mainLinear.orientation = LinearLayout.VERTICAL
        var card = CardView(this)
        var matchWrap = ViewUtils.linearMatchWrap()
        matchWrap.setMargins(ViewUtils.cardMargin, Theme.dp(20f), ViewUtils.cardMargin, m10)
        mainLinear.addView(card, matchWrap)
        card.setCardBackgroundColor(theme.getColor("key_blockView"))
        card.radius = ViewUtils.cardRadius
        card.setContentPadding(Theme.dp(20f), m10, Theme.dp(20f), m10)
        card.cardElevation = Theme.dp(1f).toFloat()
        val cardLinear = LinearLayout(this)
        card.addView(cardLinear, ViewUtils.cardMatchWrap())
        cardLinear.orientation = LinearLayout.VERTICAL
        cardLinear.gravity = Gravity.CENTER_HORIZONTAL
        val nameRowLyt = LinearLayout(this)
        cardLinear.addView(nameRowLyt, ViewUtils.linearMatchWrap())
        nameRowLyt.setPadding(0, 0, 0, m10)
        nameRowLyt.orientation = LinearLayout.HORIZONTAL
        nameRowLyt.gravity = Gravity.CENTER_VERTICAL
        val chatImgfr = FrameLayout(this)
        nameRowLyt.addView(chatImgfr, ViewUtils.linearParams(80, 80))
        chatImg = AvatarImageView(this)
        chatImgfr.addView(chatImg, ViewUtils.frameMatchMatch())
        chatImg.isClickable = true
        chatImg.isFocusable = true
        chatImg.state.visibility = View.GONE
        chatImg.image.setImageResource(R.drawable.ic_avatar)
        imgProgress = ProgressBar(this)
        imgProgress.visibility = View.GONE
        chatImgfr.addView(imgProgress, ViewUtils.frameWrapWrap(Gravity.CENTER))
        nameEdt = ChatEditText(this)
        nameRowLyt.addView(nameEdt, ViewUtils.linearMatchWrap())
        nameEdt.isSingleLine = true
        nameEdt.setTypeface(nameEdt.typeface, Typeface.BOLD)
        nameEdt.emojiSize = Theme.dp(20f)
        nameEdt.setPadding(m10, 0, 0, 0)
        nameEdt.setBackgroundColor(theme.getColor("key_blockView"))
        // Both text fields cap input at 256 characters.
        nameEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256))
        nameEdt.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
        nameEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        nameEdt.setHintTextColor(theme.getColor("key_greyColor"))
        nameEdt.setHint(R.string.enter_name)
        // While the channel has neither a local icon file nor a thumbnail, the avatar previews a
        // placeholder generated from the typed name. Typing a name replaces the default avatar,
        // and clearing it down to spaces restores ic_avatar because the text is trimmed.
        nameEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val channelObj = channel
                if (channelObj != null) {
                    if (channelObj.localFileId == null && channelObj.localThumbId == null) {
                        val inputText = nameEdt.text.toString().trim()
                        if (inputText.isEmpty())
                            chatImg.image.setImageResource(R.drawable.ic_avatar)
                        else
                            chatImg.image.setImageDrawable(ViewUtils.getEmptyAvatar(inputText))
                    }

                }
            }
        })
        var line = View(this)
        line.setBackgroundColor(theme.getColor("key_dividerGrey"))
        // Params for a one-pixel-high divider, reused for the second divider below.
        matchWrap = ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 0f)
        cardLinear.addView(line, matchWrap)
        val setAvatarTv = TextView(this)
        cardLinear.addView(setAvatarTv, ViewUtils.linearMatchWrap())
        setAvatarTv.setText(R.string.set_group_photo)
        setAvatarTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setAvatarTv.setTextColor(theme.getColor("key_primaryColor"))
        setAvatarTv.setPadding(0, m10, 0, m10)
        setAvatarTv.setBackgroundResource(ViewUtils.selectableResId(this))
        setAvatarTv.setOnClickListener {
            setAvatar()
        }
        line = View(this)
        line.setBackgroundColor(theme.getColor("key_dividerGrey"))
        cardLinear.addView(line, matchWrap)
        descEdt = ChatEditText(this)
        descEdt.setTypeface(typeface)
        descEdt.setHint(R.string.description)
        descEdt.setBackgroundColor(theme.getColor("key_blockView"))
        descEdt.setPadding(0, m5, 0, 0)
        descEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256))
        descEdt.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
        descEdt.emojiSize = 20
        descEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        cardLinear.addView(descEdt, ViewUtils.linearMatchWrap())
        descEdt.setHintTextColor(theme.getColor("key_greyColor"))
        descEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        cardAccess = CardView(this)
        // Fresh params with 10dp vertical margins, shared by the access, roles and black list
        // cards.
        matchWrap = ViewUtils.linearMatchWrap()
        matchWrap.setMargins(ViewUtils.cardMargin, m10, ViewUtils.cardMargin, m10)
        mainLinear.addView(cardAccess, matchWrap)
        cardAccess.radius = ViewUtils.cardRadius
        cardAccess.cardElevation = Theme.dp(1f).toFloat()
        cardAccess.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardAccess.visibility = View.GONE
        val accessLyt = LinearLayout(this)
        // Here -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        cardAccess.addView(accessLyt, -1, -2)
        accessLyt.orientation = LinearLayout.VERTICAL
        accessTv = TextView(this)
        accessLyt.addView(accessTv, ViewUtils.linearMatchWrap())
        accessTv.setTypeface(typeface)
        accessTv.setPadding(Theme.dp(20f), m5, 0, 0)
        accessTv.setText(R.string.group_type)
        accessTv.setTextColor(theme.getColor("key_primaryColor"))
        accessTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        chanType = RowChatDetailsItem(this)
        accessLyt.addView(chanType, ViewUtils.linearMatchWrap())
        chanType.image.setImageResource(R.drawable.ic_group_type)
        chanType.setOnClickListener {
            // Passes the raw intent id rather than the loaded channel's id.
            ChannelTypeActivity.getInstance(activity, chId)
        }
        cardRoles = CardView(this)
        mainLinear.addView(cardRoles, matchWrap)
        cardRoles.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardRoles.cardElevation = Theme.dp(1f).toFloat()
        cardRoles.radius = ViewUtils.cardRadius
        cardRoles.visibility = View.GONE
        rolesLyt = LinearLayout(this)
        cardRoles.addView(rolesLyt, -1, -2)
        rolesLyt.orientation = LinearLayout.VERTICAL
        roleDesc = TextView(this)
        mainLinear.addView(roleDesc, ViewUtils.linearMatchWrap())
        roleDesc.setTypeface(typeface)
        roleDesc.setPadding(ViewUtils.descPadding, 0, ViewUtils.descPadding, m5)
        roleDesc.setText(R.string.role_desc)
        roleDesc.setTextColor(theme.getColor("key_greyColor"))
        roleDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        cardBlack = CardView(this)
        mainLinear.addView(cardBlack, matchWrap)
        cardBlack.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardBlack.cardElevation = Theme.dp(1f).toFloat()
        cardBlack.radius = ViewUtils.cardRadius
        cardBlack.visibility = View.GONE
        val blackLyt = LinearLayout(this)
        cardBlack.addView(blackLyt, -1, -2)
        blackLyt.orientation = LinearLayout.VERTICAL
        val blackListTv = TextView(this)
        blackLyt.addView(blackListTv, ViewUtils.linearMatchWrap())
        blackListTv.setTypeface(typeface)
        blackListTv.setPadding(Theme.dp(20f), m5, 0, 0)
        blackListTv.setText(R.string.black_list)
        blackListTv.setTextColor(theme.getColor("key_primaryColor"))
        blackListTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val blackList = RowChatDetailsItem(this)
        blackLyt.addView(blackList, ViewUtils.linearMatchWrap())
        blackList.image.setImageResource(R.drawable.ic_black_list)
        blackList.nameTv.setText(R.string.edit_list)
        blackList.setOnClickListener {
            // Does nothing until a channel with an id is loaded.
            channel?.channelId?.run {
                BlackListActivity.getInstance(activity, this)
            }
        }
        // The first load and every later reload go through getChannel, so setInfo runs once per
        // emission and each call adds a new subscription to bag.
        if (chId != null) {
            getChannel(chId)
            // Reload the channel whenever channel updates arrive
            bag.add(NCPCore.getInstance().getChatKit().channelUpdates
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    getChannel(chId)
                }, Consumer {
                    Log.e(TAG, "channelUpdates: ", it)
                }))
        }
        Log.e(TAG, "onCreate: ",)
    }

    /**
     * Looks the channel up by id. Success stores it and refreshes the screen; failure logs and
     * closes the screen, so an unknown id does not leave an empty editor open.
     */
    fun getChannel(chId : String) {
        bag.add(NCPCore.getInstance().getChatKit().channel.getById(chId)
            .subscribe(Consumer {
            channel = it
            setInfo()
        }, Consumer {
            Log.e(TAG, "getChannel: Channel not found by this id",)
            finish()
        }))
    }
    /**
     * Named reference to the activity for lambdas where this is the channel or a listener.
     */
    val activity : Activity = this
    /**
     * Refreshes the views from channel. Inside the run block, this is the channel, so title,
     * visibility, topic, roles, members and isGroup are its fields. The role list is cleared and
     * rebuilt on every call.
     */
    fun setInfo() {
        channel?.run chat@{
            // Copies the channel's flag into the activity field of the same name.
            this@EditChatDetailsActivity.isGroup = isGroup
            accessTv.setText(if (isGroup) R.string.group_type else R.string.channel_type)
            // A null channel title falls back to the generic word for group or channel.
            val title = this.title ?: if (isGroup) getString(R.string.group) else getString(R.string.channel)
            // Visibility values other than entity, global and private leave the type row blank.
            chanType.nameTv.setText(
                when (visibility) {
                    "entity" -> if (isGroup) getString(R.string.entity_group) else getString(R.string.entity_channel)
                    "global" -> if (isGroup) getString(R.string.global_group) else getString(R.string.global_channel)
                    "private" -> if (isGroup) getString(R.string.private_group) else getString(R.string.private_channel)
                    else -> ""
                }
            )
            if (TextUtils.isEmpty(nameEdt.text)) {
                // Setting the text also fires the name watcher, so the placeholder avatar follows
                // the loaded title; the cursor is then moved to the end.
                nameEdt.setText(title)
                nameEdt.setSelection(nameEdt.text!!.length)
            }
            // Topic fills the description only while the field is empty, so a reload from
            // channelUpdates keeps text already typed. The name field is likewise filled from
            // the title only while it is empty.
            descEdt.setText(if (!TextUtils.isEmpty(descEdt.text)) descEdt.text else topic)
            // Rebuilt from scratch so repeated reloads do not stack duplicate rows.
            rolesLyt.removeAllViews()
            val addRole = RowChatDetailsItem(this@EditChatDetailsActivity)
            rolesLyt.addView(addRole, ViewUtils.linearMatchWrap())
            addRole.image.setImageResource(R.drawable.ic_create_role)
            addRole.nameTv.setText(this@EditChatDetailsActivity.getString(R.string.add_new_role))
            addRole.nameTv.setTextColor(theme.getColor("key_primaryColor"))
            // Passes a copy of the current account's own permissions to the role creator, and does
            // nothing while myRole or the channel id is null.
            addRole.setOnClickListener {
                if (myRole!= null && channelId != null) {
                    CreateRoleActivity.getInstance(activity, channelId!!, ArrayList(myRole!!.permissions.toList()))
                }
            }
            val rlDv = View(this@EditChatDetailsActivity)
            rlDv.setBackgroundColor(theme.getColor("key_dividerGrey"))
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
            // Dividers in the role list are indented 70dp from the start.
            lp.setMargins(Theme.dp(70f), 0, 0, 0)
            rolesLyt.addView(rlDv, lp)
            // Roles are listed in name order; for example, roles named writer, member and admin
            // appear as admin, member, writer. The admin and member names get their own icons, and
            // every other role gets the generic one.
            val sortedRoles = roles.sortedBy { it.name }
            var i = 0
            while (i<sortedRoles.size){
                val role = sortedRoles[i]
                val roleLyt = RowChatDetailsItem(this@EditChatDetailsActivity)
                roleLyt.setName(role.name)
                var imgId = R.drawable.ic_role_other
                if (role.name == PublicChannel.Roles.admin.name)
                    imgId = R.drawable.ic_role_admin
                else if (role.name == PublicChannel.Roles.member.name)
                    imgId = R.drawable.ic_role_member
                roleLyt.image.setImageResource(imgId)
                roleLyt.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
                rolesLyt.addView(roleLyt, ViewUtils.linearMatchWrap())
                // A role opens the editor unless it is another role that holds a permission the
                // current account's role lacks. For example, with own permissions [1, 2, 9], a
                // role with [1, 2] opens, a role with [1, 4] shows the error dialog because 4 is
                // missing, and the account's own role always opens. The editor receives the
                // channel id and a copy of the account's own permissions.
                roleLyt.setOnClickListener{
                    myRole?.run {
                        if (name != role.name
                            && (role.permissions.size > permissions.size
                                    || !permissions.toList().containsAll(
                                role.permissions.toList()) )
                        )
                            ViewUtils.showErrorDialog(
                                activity,
                                null,
                                getString(R.string.dont_perm_this_role),
                                false)
                        else
                            EditRoleActivity.getInstance(
                                activity,
                                this@chat.id,
                                role.name,
                                ArrayList(permissions.toList())
                            )
                    }

                }
                // Dividers go only between rows, so three roles get two dividers.
                if (i < sortedRoles.size - 1){
                    val dv = View(this@EditChatDetailsActivity)
                    dv.setBackgroundColor(theme.getColor("key_dividerGrey"))
                    rolesLyt.addView(dv, lp)
                }
                i++
            }
            // Finds the member entry of the logged-in account. If none matches, myRole and the
            // card visibilities keep their previous values.
            val me = members.firstOrNull { it.accountId == NCPCore.getInstance().currentAccount!!.accountId }
            me?.roleObject?.run {
                myRole = this
                if (this.permissions.contains(9)) { //Manage Roles
                    cardRoles.visibility = View.VISIBLE
                    roleDesc.visibility = View.VISIBLE
                } else  {
                    cardRoles.visibility = View.GONE
                    roleDesc.visibility = View.GONE
                }
                // Permission 8 decides whether the black list card is shown.
                if (this.permissions.contains(8)) cardBlack.visibility = View.VISIBLE else cardBlack.visibility = View.GONE
                // The type card needs both the admin role name and ownership of the channel by the
                // current account.
                if (this.name == PublicChannel.Roles.admin.name && this@EditChatDetailsActivity.channel?.ownerId == NCPCore.getInstance().currentAccount!!.accountId)
                    cardAccess.visibility = View.VISIBLE
                else
                    cardAccess.visibility = View.GONE
            }
            // Redraws the avatar from the loaded channel.
            chatImg.showAvatar(this, true)
        }
    }
    /**
     * Clearing bag disposes every pending load, update stream and request, so no callback reaches
     * the views after destruction.
     */
    override fun onDestroy() {
        bag.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The single save action is always shown in the toolbar.
        menu.add(0, MENU_SAVE, 0, R.string.save)
            .setIcon(ChatImageUtils.getMenuIcon(R.drawable.ic_done_black_24dp)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Saving runs as a chain. A changed name goes through setNewTitle first, whose success calls
     * checkDesc, while an unchanged name goes straight to checkDesc. An empty name marks the field
     * with an error and keeps the screen open, and a channel without an id just closes it.
     * return@let leaves only the let block, so the super call still runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        channel?.let {
            when (item.itemId) {
                MENU_SAVE -> {
                    val newName = nameEdt.text.toString().trim()
                    if (it.channelId != null) {
                        if (!TextUtils.isEmpty(newName)) {
                            //set title
                            if (newName != it.title) setNewTitle(newName)
                            else checkDesc()
                        } else {
                            nameEdt.error =
                                if (isGroup) getString(R.string.group_name_required)
                                else getString(R.string.channel_name_required)
                            return@let
                        }
                    } else finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Last step of saving: sends the trimmed description only when it differs from the current
     * topic and at least one of the two is non-empty; otherwise it closes the screen. For example,
     * blank text with a null topic closes at once, while blank text over topic "old" sends an
     * empty description.
     */
    private fun checkDesc(){
        progressDialog.dismiss()
        channel?.run {
            val newDesc = descEdt.text.toString().trim()
            if (channelId != null && (!TextUtils.isEmpty(newDesc) || !TextUtils.isEmpty(topic)) && newDesc != topic) {
                setNewDesc(newDesc)
            } else finish()
        }
    }

    /**
     * Does nothing when the core is not connected. On success it moves on to checkDesc so the
     * description is saved next. On failure it offers a dialog whose OK repeats the same title
     * request and whose Cancel leaves the screen open with the edits in place.
     */
    private fun setNewTitle(title : String){
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()
            // The channel and its id are non-null on this path because onOptionsItemSelected
            // checked both before calling.
            bag.add(NCPCore.getInstance().getChatKit().channel.requestChannelUpdate(
                channelId = this.channel!!.channelId!!,
                title = title
            )
                .subscribe(
                    Consumer {
                        progressDialog.dismiss()
                        checkDesc()
                    },
                    Consumer {
                        progressDialog.dismiss()
                        val b = ViewUtils.getAlertDialog(activity, null, getString(R.string.request_timeout))
                        b.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        b.setPositiveButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            setNewTitle(title)
                        }
                        dialog = b.create()
                        dialog?.show()
                    }
                ))
        }
    }

    /**
     * Follows the same pattern as setNewTitle, but success closes the screen because this is the
     * final save step; OK on the failure dialog resends the same text.
     */
    private fun setNewDesc(newDesc: String){
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(
                NCPCore.getInstance().getChatKit().channel.requestChannelUpdate(
                channelId = this.channel!!.channelId!!,
                description = newDesc
            ).subscribe(
                    Consumer {
                        progressDialog.dismiss()
                        finish()
                    },
                    Consumer {
                        progressDialog.dismiss()
                        val b = ViewUtils.getAlertDialog(activity, null, getString(R.string.request_timeout))
                        b.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        b.setPositiveButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            setNewDesc(newDesc)
                        }
                        dialog = b.create()
                        dialog?.show()
                    }
                ))
        }
    }
    /**
     * Sends the given file id as the channel icon, or the empty string that the delete entry
     * passes. The toast says removed for an empty argument and changed otherwise. Unlike the save
     * steps it does not close the screen, it offers the same retry dialog on failure, and it needs
     * a loaded channel with an id.
     */
    fun changeIcon(fileIdOrEmpty: String) {
        if (ChatUiUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(NCPCore.getInstance().getChatKit().channel.requestChannelUpdate(
                channelId = this.channel!!.channelId!!,
                icon = fileIdOrEmpty
            )
                .subscribe(
                    Consumer {
                        progressDialog.dismiss()
                        ChatUiUtils.toast(activity,
                            if (TextUtils.isEmpty(fileIdOrEmpty)) R.string.icon_removed else R.string.icon_changed)
                    },
                    Consumer {
                        progressDialog.dismiss()
                        val b = ViewUtils.getAlertDialog(activity, null, getString(R.string.request_timeout))
                        b.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        b.setPositiveButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            changeIcon(fileIdOrEmpty)
                        }
                        dialog = b.create()
                        dialog?.show()
                    }
                ))
        }
    }

    companion object  {

        /**
         * CAPTURE and GALLERY pair each picker launch with its branch in onActivityResult.
         */
        private const val CAPTURE = 1
        private const val GALLERY = 2
        const val TAG = "EditChatDetailsActivity"
        /**
         * Intent extra key; the value stored under it is what onCreate passes to getChannel.
         */
        private const val EXTRA_CHAT_ID = "EXTRA_LOCAL_CHANNEL_ID"
        private const val MENU_SAVE = 1

        @JvmStatic
        fun getInstance(activity: Activity, localChannelId: String?) {
            val intent = Intent(activity, EditChatDetailsActivity::class.java)
            intent.putExtra(EXTRA_CHAT_ID, localChannelId)
            activity.startActivity(intent)
        }

    }

}
