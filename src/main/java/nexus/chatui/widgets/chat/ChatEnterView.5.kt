package nexus.chatui.widgets.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import nexus.appui.utils.AppNotificationCenter
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.chatui.ChatPlanRoute
import nexus.chatui.R
import nexus.chatui.chat.MapActivity
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.helpers.PhotosActivity
import nexus.chatui.helpers.SelectFileActivity
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.emoji.ui.EmojiPopup
import nexus.chatui.widgets.mention.MentionEditText
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
class ChatEnterView : FrameLayout, ChatBottomMenu.ChatBottomMenuDelegate, AppNotificationCenter.AppNotificationCenterDelegate {

    private val recordTimeText: TextView?
    private var takePhotoVideoPath: String? = null
    private var emojiView: EmojiPopup? = null
    private var recordingAudioVideo: Boolean = false

    private var lastTimeString: String? = null
    private var lastTypingSendTime: Long = 0

    lateinit var chatEditText: MentionEditText
    private var delegate: ChatEnterViewDelegate? = null
    private var fragment: MessageListFragment
    var activity: FragmentActivity
    var planRoutes : List<ChatPlanRoute>
    private val planLyt: LinearLayout
    private var planLine: View
    val smsLyt : LinearLayout
    private val sms : String

    private var smsNumber: String? = null
    private var selectedRoute: ChatPlanRoute? = null

    val TAG: String
    private val GALLERY: Int
    private val VIDEO: Int
    private val FILE: Int
    private val CONTACT: Int
    private val CAPTURE: Int


    /**
     * Sends the photos, video, files, contact or location returned by a picker or camera activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed result is dropped before any request code is checked, so no path
        // or state is cleared on cancel.
        if (resultCode != Activity.RESULT_OK) return
        try {
            when (requestCode) {
                GALLERY -> {
                    val listSelected: ArrayList<String>? = data?.getStringArrayListExtra("RETRUN_EXTRA_NAME")
                    if (listSelected != null && listSelected.size > 0) {
                        delegate?.needSendPhotos(listSelected, messageText, replyMsgId, mentions)
                        closeAttachedMessage(true)
                    }
                }
                VIDEO -> {
                    var videoPath: String? = null
                    // Prefers the path resolved from the returned URI, and only when that file
                    // exists. It falls back to the output path that onVideoClick stored before
                    // launching the recorder.
                    if (data?.data != null) {
                        val realPath: String? = ChatUiUtils.getPath(data.data!!)
                        if (realPath != null && File(realPath).exists()) {
                            videoPath = realPath
                        }
                    }
                    if (videoPath == null && takePhotoVideoPath != null && File(takePhotoVideoPath!!).exists()) {
                        videoPath = takePhotoVideoPath
                    }

                    if (videoPath != null) {
                        ChatImageUtils.addMediaToGallery(videoPath)
                        delegate?.needSendVideo(
                            videoPath,
                            messageText.ifEmpty { null },
                            replyMsgId,
                            mentions
                        )
                        closeAttachedMessage(true)
                    }
                    // Cleared whether or not a video was sent, so a later result cannot reuse a
                    // stale path.
                    takePhotoVideoPath = null
                }
                CAPTURE -> {
                    // The returned intent is not read here; the photo is expected at the path
                    // onCameraClick passed as EXTRA_OUTPUT. Nothing is sent if that path is null.
                    takePhotoVideoPath?.let {
                        ChatImageUtils.addMediaToGallery(it)
                        ArrayList<String>().apply {
                            add(it)
                        }
                            .also { path ->
                                delegate?.needSendPhotos(path, messageText, replyMsgId, mentions)
                                closeAttachedMessage(true)
                                takePhotoVideoPath = null
                            }
                    }
                }

                FILE -> {
                    val listSelected: ArrayList<String>? = data?.getStringArrayListExtra("EXTRA_RETURN_FILES")
                    if (listSelected != null && listSelected.size > 0) {
                        takePhotoVideoPath = null
                        delegate?.needSendFiles(listSelected, replyMsgId)
                        closeAttachedMessage(false)
                    }
                }
                CONTACT -> {
                    // A missing name falls back to the generic user string.
                    val fullName = data?.getStringExtra(SelectContactActivity.RESULT_EXTRA_FULL_NAME)
                        ?: context.getString(R.string.user)
                    val contactId = data?.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")
                        ?.firstOrNull()
                    Log.e(TAG, "onActivityResult: $contactId", )
                    val number = data?.getStringExtra(SelectContactActivity.RESULT_EXTRA_NUMBER)
                    // A contact is sent only when a number came back; a name alone sends nothing.
                    number?.let {
                        takePhotoVideoPath = null
                        delegate?.needSendContact(fullName, it,contactId, replyMsgId)
                        closeAttachedMessage(false)
                    }
                }
                LOCATION -> {
                    // Missing coordinates default to 0.0 and a missing address to an empty string.
                    // Only a null intent skips the send.
                    if (data == null) return
                    val address: String = data.getStringExtra("address") ?: ""
                    takePhotoVideoPath = null
                    delegate?.needSendLocation(
                        address,
                        data.getDoubleExtra("lat", 0.0),
                        data.getDoubleExtra("lng", 0.0),
                        replyMsgId
                    )
                    closeAttachedMessage(false)
                }
            }
        }catch (e:Exception){
            // Any exception from a picker result is logged and swallowed, so the caller never sees
            // it.
            Logger.log("$TAG.onActivityResult",e.message?:e.toString(),true)
        }

    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 66: emoji gallery, 11: gallery, 22: camera, 88: video, 77: file
        if (requestCode == 66) {
            // Albums are loaded under id 343, which receivedNotification matches to route them to
            // the emoji popup. Nothing loads while the popup is absent.
            if (emojiView != null && AppPermissionUtils.hasReadExternalStorage(activity)) {
                ChatImageUtils.loadGalleryPhotosAlbums(343)
            }
        } else {
            if (AppPermissionUtils.hasReadExternalStorage(activity)) {
                // From API 33 (TIRAMISU) image access is a separate permission, so the rationale
                // check must name READ_MEDIA_IMAGES there.
                val header = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                } else {
                    Manifest.permission.READ_MEDIA_IMAGES
                }
                when (requestCode) {
                    11 -> {
                        if (AppPermissionUtils.hasGalleryPermission(activity)) {
                            onGalleryClick()
                        } else {
                            showOpenSettingsDialog(requestCode, header)
                        }
                    }
                    22 -> {
                        if (AppPermissionUtils.hasCameraPermission(activity)) {
                            onCameraClick()
                        } else {
                            // A denied camera permission goes to the camera-specific dialog, not
                            // the storage one.
                            checkCamera()
                        }
                    }
                    88 -> {
                        if (AppPermissionUtils.hasCameraPermission(activity)) {
                            onVideoClick()
                        } else {
                            checkCamera()
                        }
                    }
                    77 -> {
                        if (AppPermissionUtils.hasGalleryPermission(activity)) {
                            onFileClick()
                        } else {
                            showOpenSettingsDialog(requestCode, header)
                        }
                    }

                }
            } else {
                // With no storage read access at all, every request code ends in the settings
                // dialog.
                showOpenSettingsDialog(
                    requestCode,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    private fun showOpenSettingsDialog(requestCode: Int, permission: String) {
        // True means the user denied but may still be asked again, so only a toast is shown.
        // Otherwise the settings dialog is offered, since asking again would not prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permission
            )
        ) {
            ChatUiUtils.toast(
                activity,
                activity.getString(R.string.permission_denied)
            )
        } else {
            val msg = when (requestCode) {
                // Codes 11 and 77 need storage only; camera and video codes need both, hence the
                // different message.
                11, 77 -> R.string.storage_permission
                else -> R.string.storage_camera_permission
            }
            val alertDialog =
                ViewUtils.getAlertDialog(
                    activity,
                    activity.getString(R.string.permission),
                    activity.getString(msg)
                )
            alertDialog.setPositiveButton(R.string.open_settings) { dialog, which ->
                dialog.dismiss()
                openSettings()
            }
            alertDialog.setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }
            alertDialog.create().show()
        }
    }

    private fun checkCamera() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.CAMERA
            )
        ) {
            ChatUiUtils.toast(activity, activity.getString(R.string.permission_denied))
        } else {
            val alertDialog = ViewUtils.getAlertDialog(
                activity,
                activity.getString(R.string.permission),
                activity.getString(R.string.camera_permission)
            )
            alertDialog.setPositiveButton(R.string.open_settings) { dialog, which ->
                dialog.dismiss()
                openSettings()
            }
            alertDialog.setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }
            alertDialog.create().show()
        }
    }

    private fun openSettings() {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            addCategory(Intent.CATEGORY_DEFAULT)
            // The package URI opens this app's own details page in system settings.
            data = Uri.parse("package:" + activity.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        fragment.startActivity(intent)
    }

    private var selectedPhotos: ArrayList<ChatImageUtils.PhotoEntry>? = null

    // keeps the picked photos and shows their count as the input hint
    fun photoClick(selectedPhotos: HashMap<Int, ChatImageUtils.PhotoEntry>?) {
        if (selectedPhotos != null && selectedPhotos.size > 0) {
            // The map's values replace the stored list and its keys are dropped. If the list is
            // null, only the hint changes.
            this.selectedPhotos?.clear()
            this.selectedPhotos?.addAll(selectedPhotos.values)
            chatEditText.hint =
                activity.resources.getString(R.string.selected) + " " + activity.resources.getQuantityString(
                    R.plurals.photos,
                    selectedPhotos.size,
                    selectedPhotos.size
                )
        } else {
            this.selectedPhotos?.clear()
            chatEditText.setHint(R.string.type_message)
        }
        // Runs on both branches so the send button tracks the new selection, including an empty
        // one.
        checkSendButton(true)
    }

    override fun onGalleryClick() {
        if (AppPermissionUtils.checkGalleryPermission(fragment, 11)) {
            PhotosActivity.getInstance(fragment, 0, true,GALLERY)
        }
    }

    override fun onVideoClick() {
        if (AppPermissionUtils.checkCameraStoragePermission(fragment, 88)){
            try {
                val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                val video: File? = ChatUiUtils.generateVideoPath()
                // When no file can be created, the recorder still launches without EXTRA_OUTPUT,
                // and the result relies on the returned URI.
                if (video != null) {
                    // From API 24 a file URI handed to another app throws, so a FileProvider
                    // content URI with grant flags is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        takeVideoIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                activity, context.packageName + ".provider", video
                            )
                        )
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video))
                    }
                    // 1610612736 bytes is 1.5 × 1024³, i.e. 1.5 GiB.
                    takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (1610612736).toLong())
                    // Stored so onActivityResult can find the recording when the recorder returns
                    // no URI.
                    takePhotoVideoPath = video.absolutePath
                }

                fragment.startActivityForResult(takeVideoIntent, VIDEO)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCameraClick() {
        // The if has no braces, so it guards the whole try block.
        if (AppPermissionUtils.checkCameraStoragePermission(fragment, 22))
        try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val image: File? = ChatUiUtils.generatePicturePath()
            if (image != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, context.packageName+".provider",image))
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else{
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image))
                }

                takePhotoVideoPath = image.absolutePath
            }
            fragment.startActivityForResult(takePictureIntent, CAPTURE)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onFileClick() {
        if (AppPermissionUtils.checkGalleryPermission(fragment, 77))
            SelectFileActivity.getInstance(fragment,FILE)
    }

    override fun onContactClick() {
        SelectContactActivity.getInstance(
            fragment ,
            SelectContactActivity.Action.SelectNumber,
            null,
            null,
            CONTACT
        )
        // The typing-style action is sent right after the picker opens, whether or not a contact
        // is then chosen.
        delegate?.needSendAction(PublicMessage.MessageAction.choosingContact)
    }

    override fun onLocationClick() {
        delegate?.needSendAction(PublicMessage.MessageAction.geoLocation)
        MapActivity.getInstance(
            fragment ,
            true,
            0.0,
            0.0,
            null
        )
    }

    override fun onSMSClick() {
        val message = chatEditText.text.toString()
        if (message.startsWith(sms)){
            // Drops the first four characters and trims the rest. showSmsLyt writes the prefix
            // followed by one space.
            chatEditText.setText(message.substring(4).trim())
            hideSmsLyt()
        }else{
            checkPlansForSendSms()
            showSmsLyt()
        }
        // setText moves the cursor to the start; this puts it back at the end.
        chatEditText.setSelection(chatEditText.text.toString().length)
    }

    private fun hideSmsLyt() {
        // Leaving SMS mode also forgets the loaded routes and the chosen route.
        planRoutes = emptyList()
        selectedRoute = null
        smsLyt.visibility = View.GONE
        planLyt.visibility = View.GONE
        planLine.visibility = View.GONE
    }

    fun checkPlansForSendSms() {
        smsNumber?.let { loadSmsPlans(it) }
    }

    private fun showSmsLyt() {
        // Does nothing until smsNumber is known, so the prefix is never added without a number.
        smsNumber?.let {
            val message = chatEditText.text.toString()
            if (message.startsWith(sms))
                chatEditText.setText(message)
            else
                chatEditText.setText(("%s %s").format(sms,message.trim()))
            chatEditText.setSelection(chatEditText.text.toString().length)
            smsLyt.visibility = View.VISIBLE
        }
    }

    override fun onPaymentClick() {
        delegate?.needShowPayments()
    }

    override fun receivedNotification(id: Int, vararg args: Any) {
        if (id == AppNotificationCenter.AudioRecordingError) {
            if (recordingAudioVideo){
                recordingAudioVideo = false
                updateRecordInterface()
            }
        } else if (id == AppNotificationCenter.AudioRecordingProgressChanged) {
            // args[1] is elapsed milliseconds; e.g. 125000 gives time 125 and "02:05".
            val currentTime = args[1] as Long
            val time = currentTime / 1000
            val timeString = String.format(Locale.getDefault(), "%02d:%02d", time / 60, time % 60)

            // The label is only rewritten when the shown mm:ss value differs from lastTimeString.
            if (lastTimeString == null || lastTimeString != timeString) {

                // Sends the recording action at most once per multiple of five seconds. Because
                // lastTypingSendTime starts at 0, second 0 never sends, and the first send is at
                // 5.
                if (lastTypingSendTime != time && time % 5 == 0L) {
                    lastTypingSendTime = time
                    delegate?.needSendAction(PublicMessage.MessageAction.recordingAudio)
                }

                recordTimeText?.text = timeString
            }
        } else if (id == AppNotificationCenter.AudioRecordingStarted) {
            // Start and stop only call updateRecordInterface on a real state change, so repeated
            // notifications do not redraw.
            if (!recordingAudioVideo){
                recordingAudioVideo  = true
                updateRecordInterface()
            }
        }else if (id == AppNotificationCenter.AudioRecordingStopped) {
            if (recordingAudioVideo){
                recordingAudioVideo  = false
                updateRecordInterface()
            }
        } else if (id == AppNotificationCenter.AudioRecordingSend) {
            val voice = args[1] as PublicMessage.MessageMedia.MediaVoice?
            voice?.let {
                delegate?.needSendVoice(it, replyMsgId)
                closeAttachedMessage(false)
            }
        }else if (id == AppNotificationCenter.PhotoAlbumsLoaded){
            val guid = args[0] as Int
            // The album entry sits at index 4, so shorter argument lists are ignored to avoid an
            // index error.
            if (args.size > 4) {
                val albumEntry = args[4] as ChatImageUtils.AlbumEntry?
                if (guid == 343 && albumEntry != null) {
                    emojiView?.photosLoaded(albumEntry)
                }
            }
        }
    }

    companion object {
        private val LOCATION: Int
    }
}
