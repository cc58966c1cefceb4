/*
 * Runs a multi-step document verification flow over the step list that getInstance stores in the
 * companion object, so getInstance must run before the activity starts. Each step shows a document
 * camera or a selfie camera. A captured photo goes from photoTaken or selfieTaken to upload, and
 * the uploaded file id is then submitted as a document. A response carrying an MRZ opens an edit
 * form, whose confirmation goes through documentEdited; otherwise the flow moves on. The 1-based
 * order field selects the current step, and sendResult returns the outcome after the last step, or
 * on back once something was submitted.
 */
package nexus.passport.ui.verification

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.FileTask
import nexus.core.controllers.getFile
import nexus.core.methods.EndpointError
import nexus.passport.R
import nexus.passport.getPassportKit
import nexus.passport.methods.ConfirmDocument
import nexus.passport.methods.DocumentGetSets
import nexus.passport.methods.SubmitDocument
import nexus.passport.ui.verification.fragments.EditPassportFragment
import nexus.passport.ui.verification.fragments.SelfieFragment
import nexus.passport.ui.verification.fragments.VerifyCameraFragment
import nexus.passport.utils.Utils
import nexus.passport.utils.camera.CameraController

/**
 * Receives the photo, selfie and edited-document callbacks from its three fragments, which it
 * registers as their listener.
 */
class VerifyStepsActivity : BaseActivity(false), VerifyCameraFragment.OnTakePhotoListener,
    SelfieFragment.OnTakeSelfieListener, EditPassportFragment.DocumentEditListener {

    /**
     * setFragment keeps at most one of the camera and selfie fragments attached, and the other is
     * stopped and removed before it switches.
     */
    private var cameraFragment: VerifyCameraFragment? = null
    private var selfieFragment: SelfieFragment? = null
    /**
     * When this is non-null the edit form is on screen, and onBackPressed handles it first.
     */
    private var editFragment: EditPassportFragment? = null
    /**
     * showProgress creates a new dialog for each upload.
     */
    var uploadProgress: ProgressDialog? = null
    /**
     * Path of the latest upload, used to filter progress events, to cancel the task and to retry
     * after an error.
     */
    var uploadingUrl: String? = null
    private val activity: Activity = this
    /**
     * Counts successful submissions, and any count above zero makes a back press on the first step
     * report a result instead of just finishing.
     */
    private var submitted: Int = 0
    /**
     * A 1-based index into steps, read by currentType as steps[order - 1]; order == steps.size
     * marks the last step.
     */
    private var order: Int = 1
    private lateinit var back: ImageView
    /**
     * Holds the submit and confirm subscriptions so that onDestroy can dispose them.
     */
    private val bag = CompositeDisposable()
    /**
     * Runs upload collection on IO, and the SupervisorJob keeps one failed upload coroutine from
     * cancelling the scope.
     */
    private val uploadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        haveActionBar = false
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        val parent = FrameLayout(this)
        parent.layoutParams = ViewUtils.frameMatchMatch()
        parent.isVerticalScrollBarEnabled = false
        parent.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(parent)
        val header = FrameLayout(this)
        back = ImageView(this)
        header.addView(back, ViewUtils.frameParams(40, 40, Gravity.CENTER_VERTICAL))
        back.setPadding(Theme.dp(9f), 0, Theme.dp(5f), 0)
        back.setImageResource(R.drawable.ic_arrow_back)
        back.setColorFilter(Color.WHITE)
        back.setBackgroundResource(ViewUtils.selectableBorderlessId(this))
        back.setOnClickListener {
            onBackPressed()
        }
        val title = TextView(this)
        title.isAllCaps = true
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        title.setTextColor(theme.getColor("key_rowTextBlack"))
        header.addView(title, ViewUtils.frameWrapWrap(Gravity.CENTER))
        val container = FrameLayout(this)
        // Every fragment transaction targets this container id.
        container.id = R.id.verify_fragment_id
        parent.addView(container, ViewUtils.frameMatchMatch())
        // Added after the container so that the header draws above the fragments in the
        // FrameLayout.
        parent.addView(header, ViewUtils.frameNoDp(-1, Theme.dp(47f), Gravity.TOP))

        // Without both permissions a request is made here, and onRequestPermissionsResult later
        // initializes the camera instead.
        if (checkCameraStorage()) {
            CameraController.getInstance().initCamera { setFragment() }
        }
    }

    /**
     * Picks the fragment for currentType(), a VerifyCameraFragment for the document types and a
     * SelfieFragment for SELFIE; with an empty step list the activity finishes, and any other type
     * value adds nothing.
     */
    private fun setFragment() {
        if (steps.size > 0) {
            back.setColorFilter(Color.WHITE);
            // A confirmed document's form leaves the screen for the next step's camera.
            editFragment?.let { removeFragment(it) }
            editFragment = null

            when(currentType()?.type ?: return) {
                "P", "ID", "PHOTO", "UNKNOWN" -> {
                    if (selfieFragment != null) {
                        selfieFragment?.stopCamera()
                        removeFragment(selfieFragment!!)
                        selfieFragment = null
                    }
                    if (cameraFragment == null) {
                        cameraFragment = VerifyCameraFragment()

                        // The page description is the front-side one for every step except
                        // ID_CARD_BACK.
                        cameraFragment?.setPageDesc(currentType()?.name  != "ID_CARD_BACK")
                        cameraFragment?.setListener(this)
                    }
                    // A reused camera fragment may already be attached, so it is added only when
                    // it is not.
                    if (!cameraFragment!!.isAdded) addFragment(cameraFragment!!, currentType()!!.name)
                    // commit() schedules the transaction asynchronously, so the camera starts
                    // after a 500 ms delay on the UI thread, once the fragment is likely attached.
                    AppUIController.runOnUIThread({ cameraFragment?.startCamera() }, 500)
                }
                "SELFIE" -> {
                    if (cameraFragment != null) {
                        cameraFragment?.stopCamera()
                        removeFragment(cameraFragment!!)
                        cameraFragment = null
                    }
                    if (selfieFragment == null) {
                        selfieFragment = SelfieFragment()
                        selfieFragment?.setListener(this)
                    }
                    addFragment(selfieFragment!!, currentType()!!.name)
                    AppUIController.runOnUIThread({ selfieFragment?.startCamera() }, 500)
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Adds a fragment without a back-stack entry and does nothing once the fragment manager is
     * destroyed, for example when a callback arrives late.
     */
    private fun addFragment(fragment: Fragment, fragmentTag: String) {
        if (supportFragmentManager.isDestroyed) return

        supportFragmentManager.beginTransaction()
            .add(R.id.verify_fragment_id, fragment, fragmentTag)
            .disallowAddToBackStack()
            .commit()
    }

    private fun removeFragment(fragment: Fragment) {
        if (supportFragmentManager.isDestroyed) return

        supportFragmentManager.beginTransaction()
            .remove(fragment)
            .commit()
    }

    /**
     * Unlike addFragment, this records a back-stack entry under backStackStateName.
     */
    fun replaceFragment(fragment: Fragment, fragmentTag: String, backStackStateName: String?) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.verify_fragment_id, fragment, fragmentTag)
            .addToBackStack(backStackStateName)
            .commit()
    }

    /**
     * Submits an uploaded file as the current step's document; forced is null on the first try and
     * true when the user continues after an MRZ error.
     */
    fun submitDocument(fileId: String, docName: String, docType: String, forced: Boolean?) {
        if (isDestroyed || isFinishing || !Utils.isCoreConnected(this)) return

        progressDialog.show()

        // These extras come from getInstance, and a missing one ends the call here.
        val applicationId = intent.getStringExtra(APPLICATION_ID) ?: return
        val countryCode = intent.getStringExtra(COUNTRY) ?: return
        val setId = intent.getStringExtra(SET_ID) ?: return
        val lat = intent.getDoubleExtra(LATITUDE, 0.0)
        val lng = intent.getDoubleExtra(LONGITUDE, 0.0)
        // GeoLocation takes longitude before latitude, and both are 0.0 when their extras are
        // absent.
        val geoLocation = SubmitDocument.GeoLocation(lng, lat, System.currentTimeMillis())
        bag.add(getPassportKit(NCPCore.instance).controller.submitDocument(
            applicationId,
            docName,
            countryCode,
            setId,
            fileId,
            forced,
            geoLocation
        ).subscribe({
            progressDialog.dismiss()
            submitted++

            if (it.document.mrz != null) {
                goToEdit(it.document, docType)
            } else {
                // With two steps, a success at order 1 moves to order 2, and a success at order 2
                // sends the result.
                if (order == steps.size) sendResult() else {
                    // After the increment, currentType() names the next step, and setFragment runs
                    // only when no camera is attached or that step is a selfie.
                    order++
                    if (cameraFragment == null || currentType()?.type == "SELFIE") setFragment()
                    // An attached camera fragment is kept for a next document step, and only its
                    // page description changes, to the back-side text for ID_CARD_BACK.
                    if (currentType()?.name == "ID_CARD_BACK") cameraFragment?.setPageDesc(false)
                }
            }
        }, {
            progressDialog.dismiss()

            // Errors that are not an EndpointError get only the generic dialog with a repeat
            // button.
            val error = it as? EndpointError

            val b = AlertDialog.Builder(activity)
            b.setTitle(R.string.could_not_recognize)
            b.setMessage(R.string.request_error_repeat)
            b.setNegativeButton(R.string.repeat) { dialog, _ -> dialog.dismiss() }
            // For MRZ recognition errors the user may submit the document anyway
            if (error != null && error.id in SubmitDocument.Error.noIssueDate..SubmitDocument.Error.recognizeError) {
                b.setMessage(R.string.mrz_error)
                b.setPositiveButton(R.string.next) { dialog, _ ->
                    dialog.dismiss()
                    // Resubmits the same file id with forced set to true, without a new upload.
                    submitDocument(fileId, docName, docType, true)
                }
            }
            dialog = b.create()
            dialog?.show()
        }))
    }

    /**
     * Replaces the stopped camera with a fresh edit form for the returned document; order stays
     * unchanged.
     */
    private fun goToEdit(document: SubmitDocument.Document, docType: String) {
        if (cameraFragment != null) {
            cameraFragment?.stopCamera()
            removeFragment(cameraFragment!!)
            cameraFragment = null
        }
        editFragment = EditPassportFragment()
        editFragment?.setDocument(document, docType)
        editFragment?.setListener(this)

        // The arrow is tinted dark because the edit form lies on the main background rather than a
        // black camera preview.
        back.setColorFilter(theme.getColor("key_rowTextBlack"))
        addFragment(editFragment!!, "editDoc")
    }

    /**
     * Disposing the subscriptions and cancelling the upload scope keeps late callbacks from acting
     * on the destroyed activity.
     */
    override fun onDestroy() {
        bag.clear()
        uploadScope.cancel()
        super.onDestroy()
    }

    /**
     * In the edit form, back drops the form and reshows the same step's camera for a retake, and
     * on a later step it moves back one step. On the first step it sends a result if anything was
     * submitted, or else just finishes.
     */
    override fun onBackPressed() {
        if (editFragment != null || (steps.size > 1 && order > 1)) {
            if (editFragment != null) {
                removeFragment(editFragment!!)
                editFragment = null
                setFragment()
            } else {
                // With steps of size 3 and order 2, this goes back to order 1 and shows steps[0].
                order--

                if (currentType()!!.name == "ID_CARD_FRONT") {
                    // Returning to the front side with the camera attached only switches its
                    // description back.
                    if (cameraFragment != null) cameraFragment?.setPageDesc(true)
                    else setFragment()
                } else {
                    setFragment()
                }
            }
        } else if (submitted > 0) {
            sendResult()
        } else {
            finish()
        }
    }

    override fun photoTaken(photoUrl: String) {
        // Empty paths and files that do not exist are ignored.
        if (!TextUtils.isEmpty(photoUrl) && File(photoUrl).exists()) upload(photoUrl)
    }

    /**
     * Starts an upload of the file at path and follows its task flow. Offline, it returns without
     * a message or a progress dialog.
     */
    fun upload(path: String) {
        uploadingUrl = path
        if (ViewUtils.isOnline(this)) {
            showProgress()
            uploadScope.launch {
                NCPCore.instance.getFile().addUploadTask(uploadingUrl!!).collect {
                    when (it.status.state) {
                        FileTask.State.PROCESSING -> {
                            // Only events for the current path update the dialog; a progress of
                            // 0.42 becomes 42 out of a max of 100.
                            if (it.localUrl == uploadingUrl && it.status.progress > 0.0 && uploadProgress != null) {
                                uploadProgress?.setProgress((it.status.progress * 100).toInt())
                            }
                        }
                        FileTask.State.SUCCESS -> {
                            // A success without a result id does nothing, and otherwise the id is
                            // submitted for the current step on the main thread.
                            it.status.result?.let { fileID ->
                                withContext(Dispatchers.Main) {
                                    uploadProgress?.dismiss()
                                    currentType()?.apply {
                                        submitDocument(fileID, name, type, null)
                                    }
                                }
                            }
                        }
                        FileTask.State.ERROR -> {
                            withContext(Dispatchers.Main) {
                                // The dialog is built only while the activity is alive, since
                                // showing it on a finishing activity would fail.
                                if (!isDestroyed && !isFinishing) {
                                    uploadProgress?.dismiss()
                                    progressDialog.dismiss()
                                    uploadProgress?.dismiss()
                                    val b = AlertDialog.Builder(activity)
                                    b.setMessage(R.string.error_on_upload_passport)
                                    b.setNegativeButton(R.string.cancel) { dialog, _ ->
                                        dialog.dismiss()
                                        uploadingUrl = null
                                    }
                                    b.setPositiveButton(R.string.repeat) { dialog, _ ->
                                        dialog.dismiss()
                                        // Retrying calls upload again with the same path, which
                                        // opens a new progress dialog.
                                        upload(uploadingUrl!!)
                                    }
                                    dialog = b.create()
                                    dialog?.show()
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Builds a non-cancelable horizontal dialog from 0 to 100, and its cancel button cancels the
     * file task keyed by uploadingUrl.
     */
    private fun showProgress() {
        uploadProgress = ProgressDialog(this)
        uploadProgress?.setCancelable(false)
        uploadProgress?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        uploadProgress?.setMessage(getString(R.string.upload))
        uploadProgress?.progress = 0
        uploadProgress?.max = 100
        uploadProgress?.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel)
        ) { _, _ ->
            NCPCore.instance.getFile().cancelTask(uploadingUrl!!)
            uploadProgress?.dismiss()
        }
        uploadProgress?.show()
    }

    override fun selfieTaken(photoUrl: String) {
        // Uses the same path check as photoTaken before uploading.
        if (!TextUtils.isEmpty(photoUrl) && File(photoUrl).exists()) upload(photoUrl)
    }

    /**
     * Confirms the edited fields by the document's id, then advances the same way a submission
     * without an MRZ does. Nothing happens while the core is disconnected.
     */
    override fun documentEdited(passport: ConfirmDocument.ConfirmPassport, document: SubmitDocument.Document) {
        if (Utils.isCoreConnected(this)) {
            progressDialog.show()

            bag.add(getPassportKit(NCPCore.instance).controller.confirmDocument(
                document.applicationID, document.documentID!!, ConfirmDocument.Fields(passport)
            ).subscribe({
                progressDialog.dismiss()
                if (order == steps.size) {
                    sendResult()
                } else {
                    order++
                    setFragment()
                }
            }, {
                progressDialog.dismiss()
                // The edit form stays on screen after the error, so the user can confirm again.
                dialog = ViewUtils.showErrorDialog(
                    activity,
                    getString(R.string.error),
                    getString(R.string.error_save_data),
                    false
                )
            }))
        }
    }

    /**
     * Request code 1010 is matched in onRequestPermissionsResult.
     */
    private fun checkCameraStorage(): Boolean {
        if (Utils.hasCameraPermission(this) && Utils.hasWriteExternalStorage(this)) {
            return true
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1010
            )
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1010) {
            // Only the first result, the camera, is read from grantResults, and storage is checked
            // again through Utils.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && Utils.hasWriteExternalStorage(
                    this
                )
            ) {
                CameraController.getInstance().initCamera { setFragment() }
            } else {
                checkCamera()
            }
        }
    }

    /**
     * When a rationale should be shown, only an error dialog appears. Otherwise a non-cancelable
     * dialog offers the settings screen, and both of its buttons finish the activity.
     */
    private fun checkCamera() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.CAMERA
            )
        ) {
            ViewUtils.showErrorDialog(
                activity,
                null,
                getString(R.string.permission_denied),
                true
            )
        } else {
            val b = ViewUtils.getAlertDialog(
                activity,
                null,
                activity.getString(R.string.storage_camera_permission))
            b.setPositiveButton(R.string.open_settings) { x, _ ->
                x.dismiss()
                openSettings()
                finish()
            }
            b.setCancelable(false)
            b.setNegativeButton(R.string.cancel) { x, _ ->
                x.dismiss()
                finish()
            }
            b.create().show()
        }
    }

    /**
     * Opens the app details settings screen for this package as a new task that stays out of
     * history and recents.
     */
    private fun openSettings() {
        val intent = Intent()

        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + activity.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(intent)
    }

    /**
     * Returns null only for an empty step list; order 1 maps to steps[0].
     */
    fun currentType(): DocumentGetSets.DocumentType? {
        return if (steps.size > 0) steps[order - 1] else null
    }

    /**
     * Sets doc_type only when the flow had a single step, and sets "steps" to "one" or "all" from
     * the oneStep extra. The result goes to the parent activity when one exists.
     */
    private fun sendResult() {
        val intent = Intent()
        val docType = if (steps.size == 1) steps[0].type else ""
        val path = if (this.intent.getBooleanExtra(REQ_CODE, false)) "one" else "all"

        intent.putExtra("steps", path)
        intent.putExtra("doc_type", docType)

        if (parent == null) setResult(Activity.RESULT_OK, intent) else parent.setResult(
            Activity.RESULT_OK, intent)
        finish()
    }

    companion object {
        val APPLICATION_ID = "applicationId"
        val COUNTRY = "country"
        val LATITUDE = "latitude"
        val LONGITUDE = "longitude"
        val SET_ID = "set_id"
        private val REQ_CODE = "oneStep"
        /**
         * The list lives in the companion object rather than in the intent, so it lasts only as
         * long as the process and is shared by every instance.
         */
        private var steps: ArrayList<DocumentGetSets.DocumentType> = ArrayList()

        /**
         * Starts the activity for a result with request code 500, and assigns the caller's list to
         * steps without copying it.
         */
        @JvmStatic
        fun getInstance(
            activity: Activity,
            applicationId: String,
            countryCode: String,
            latitude: Double,
            longitude: Double,
            setId: String,
            steps: ArrayList<DocumentGetSets.DocumentType>,
            oneStep: Boolean
        ) {
            val intent = Intent(activity, VerifyStepsActivity::class.java)
            intent.putExtra(REQ_CODE, oneStep)
            intent.putExtra(APPLICATION_ID, applicationId)
            intent.putExtra(COUNTRY, countryCode)
            intent.putExtra(LATITUDE, latitude)
            intent.putExtra(LONGITUDE, longitude)
            intent.putExtra(SET_ID, setId)
            VerifyStepsActivity.steps = steps
            activity.startActivityForResult(intent, 500)
        }
    }
}
