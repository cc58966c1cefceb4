/*
 * Runs a document-verification flow for one country: the country comes from the intent or a
 * picker, the country's document sets are loaded, an application is started, and the sets are
 * listed with their status. Choosing a set lists its document types, and the start button either
 * opens the steps screen for the types still to send or submits the application. Shared fields
 * (countryCode, applicationId, startResult, allSets, setId, rejectedTypes) are filled in that
 * order, so set and type clicks depend on startApplication having succeeded first. Each Rx request
 * is added to one CompositeDisposable cleared in onDestroy, and the device location is sent
 * alongside the flow.
 */
package nexus.passport.ui.verification

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getSession
import nexus.core.methods.session.SetLocation
import nexus.core.util.Logger
import nexus.passport.R
import nexus.passport.getPassportKit
import nexus.passport.methods.AmendApplication
import nexus.passport.methods.DocumentGetCountries.Country
import nexus.passport.methods.DocumentGetSets
import nexus.passport.methods.DocumentGetSets.DocumentSet
import nexus.passport.methods.DocumentGetSets.DocumentType
import nexus.passport.methods.PassportManager.ApplicationStatus.AMENDING
import nexus.passport.methods.PassportManager.ApplicationStatus.APPROVED
import nexus.passport.methods.PassportManager.ApplicationStatus.APPROVED_NEED_REVIEW
import nexus.passport.methods.PassportManager.ApplicationStatus.ELIGIBLE
import nexus.passport.methods.PassportManager.ApplicationStatus.NEW
import nexus.passport.methods.PassportManager.ApplicationStatus.NOT_APPROVED_NEED_REVIEW
import nexus.passport.methods.PassportManager.ApplicationStatus.PENDING
import nexus.passport.methods.PassportManager.ApplicationStatus.PENDING_AMEND
import nexus.passport.methods.PassportManager.ApplicationStatus.REJECTED
import nexus.passport.methods.PassportManager.ApplicationStatus.REQUEST_MORE_DOCUMENTS
import nexus.passport.methods.ResetApplication
import nexus.passport.methods.StartApplication
import nexus.passport.methods.SubmitApplication
import nexus.passport.ui.rows.RowPassportItem
import nexus.passport.utils.Utils

class VerifyActivity : BaseActivity() {
    /**
     * Kept as an Activity-typed reference so click listeners and Rx callbacks can pass this screen
     * to other screens and dialogs.
     */
    private val activity: Activity = this
    private lateinit var passportLyt: LinearLayout
    private lateinit var passLinesLyt: LinearLayout
    private lateinit var tvFinish: TextView
    private lateinit var tvType: TextView
    private lateinit var startBtn: Button
    private lateinit var topImage: ImageView
    /**
     * Set to the tapped type just before DocumentInfoActivity opens while the location is unsent,
     * and set back to null when the start button opens the steps screen.
     */
    private var selectedType: DocumentType? = null
    private var countryCode: String? = null
    /**
     * Null means no level was requested; onCreate maps the intent's -1 to null. When it is set,
     * startApplication jumps straight to the set with that verificationLevel and back press closes
     * instead of returning to the set list.
     */
    private var extraLevel: Int? = null
    /**
     * Set by startApplication and replaced by resetApplication; the start button, document rows
     * and submitApplication force-unwrap it, so they need a successful start first.
     */
    private var applicationId: String? = null
    /**
     * Becomes true once the set-location request finishes, on success and on error alike, so a
     * failed send is not retried.
     */
    private var locationSent = false
    /**
     * lat and lng stay 0.0 until a location fix arrives, and they are passed on to the next
     * screens as they stand at that moment.
     */
    private var lat = 0.0
    private var lng = 0.0
    /**
     * Filled from the picked Country's documentSet or from the getSets response, whichever path
     * ran.
     */
    private var allSets = arrayOf<DocumentSet>()
    /**
     * True once selectPassword shows the types of one set; back press reads it to decide whether
     * to go back to the set list.
     */
    private var docTypesShowed = false
    private var startResult: StartApplication.Response? = null
    private val bag = CompositeDisposable()
    /**
     * Types of the current set with status NONE or REJECTED, rebuilt on every selectPassword call;
     * when it is empty, the start button submits instead of opening the steps screen.
     */
    private val rejectedTypes = ArrayList<DocumentType>()
    private var setId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.verification)
        setActivityTitle(title, true)
        val frameLayout = FrameLayout(this)
        frameLayout.layoutParams = ViewUtils.frameMatchMatch()
        frameLayout.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(frameLayout)
        val scrollView = ScrollView(this)
        scrollView.isFillViewport = true
        frameLayout.addView(scrollView, ViewUtils.frameMatchMatch())
        val scrollLy = LinearLayout(this)
        scrollLy.orientation = LinearLayout.VERTICAL
        scrollView.addView(scrollLy, ViewUtils.scrollMatchMatch())
        val dp15 = Theme.dp(15f)
        passportLyt = LinearLayout(this)
        scrollLy.addView(passportLyt, ViewUtils.frameMatchMatch())
        passportLyt.orientation = LinearLayout.VERTICAL
        passportLyt.setPadding(dp15, dp15, dp15, dp15)
        topImage = ImageView(this)
        topImage.setImageResource(R.drawable.ic_passports)
        var params = ViewUtils.linearParams(180, 180)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.setMargins(0, Theme.dp(20f), 0, Theme.dp(40f))
        passportLyt.addView(topImage, params)
        tvType = TextView(this)
        passportLyt.addView(tvType, ViewUtils.linearMatchWrap())
        tvType.setTypeface(Theme.font_2, Typeface.BOLD)
        tvType.setText(R.string.doc_type)
        tvType.setTextColor(theme.getColor("key_rowTextBlack"))
        tvType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
        tvType.setPadding(0, 0, 0, Theme.dp(20f))
        passLinesLyt = LinearLayout(this)
        // Gives the rows container the remaining height of the column, so the start button stays
        // below the list.
        passportLyt.addView(passLinesLyt, ViewUtils.linearParams(-1, 0, 1f))
        passLinesLyt.orientation = LinearLayout.VERTICAL
        startBtn = Button(this)
        startBtn.setTextColor(Color.WHITE)
        startBtn.setText(R.string.start)
        startBtn.typeface = Theme.font_2
        // Hidden until selectPassword shows a set's types or a submit succeeds.
        startBtn.visibility = GONE
        startBtn.background = ViewUtils.getRect(
            theme.getColor("key_primaryColor"), Theme.dp(20f)
        )
        params = ViewUtils.linearParams(200, 45)
        params.setMargins(0, Theme.dp(30f), 0, Theme.dp(30f))
        params.gravity = Gravity.CENTER_HORIZONTAL
        passportLyt.addView(startBtn, params)
        // The button has three roles. Once tvFinish shows (after a submit) it closes the screen;
        // with nothing left to send it submits; otherwise it opens the steps screen for every type
        // still in rejectedTypes.
        startBtn.setOnClickListener {
            if (tvFinish.visibility == VISIBLE) close()
            else if (rejectedTypes.size == 0) {
                if (Utils.isCoreConnected(activity)) submitApplication()
            } else {
                selectedType = null
                if (!locationSent) sendCurrentLocation()
                VerifyStepsActivity.getInstance(
                    activity,
                    applicationId!!,
                    countryCode!!,
                    lat,
                    lng,
                    setId!!,
                    rejectedTypes,
                    false
                )
            }
        }
        tvFinish = TextView(this)
        // Laid over the scroll view in the root frame. Its visibility also serves as the "already
        // submitted" flag that the start button and back press check.
        frameLayout.addView(tvFinish, ViewUtils.frameMatchWrap(Gravity.CENTER_VERTICAL))
        tvFinish.typeface = Theme.font_2
        // The non-null assertion throws if no account is current, so this screen needs a logged-in
        // account.
        val account = NCPCore.getInstance().currentAccount!!
        val finishStr = String.format(
            "%s %s", getString(R.string.verify_finish_desc), account.config.appWebsiteUrl
        )
        tvFinish.text = finishStr
        tvFinish.setTextColor(theme.getColor("key_rowTextBlack"))
        tvFinish.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvFinish.gravity = Gravity.CENTER
        tvFinish.visibility = GONE
        tvFinish.setPadding(dp15, 0, dp15, 0)
        val countryOnCreate = intent.getStringExtra(
            EXTRA_COUNTRY
        )
        val extraOnCreate = intent.getIntExtra(
            EXTRA_VERIFICATION_LEVEL, -1
        )
        // Without a country extra the picker opens and extraLevel stays null, so a level passed in
        // the intent only takes effect together with a country.
        if (countryOnCreate == null) openSelectCountry()
        else {
            countryCode = countryOnCreate
            extraLevel = if (extraOnCreate == -1) null else extraOnCreate
            // getSets(false) loads the sets and then starts the application for this country.
            getSets(false)
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Cases are checked in order. After a submit it closes. With a set's types shown
                // and data loaded, it goes back to the set list when no level was requested and
                // closes otherwise. If the country was picked here, the picker opens again. Any
                // other case closes.
                override fun handleOnBackPressed() {
                    if (tvFinish.visibility == VISIBLE) close()
                    else if (docTypesShowed && allSets.isNotEmpty()
                        && startResult != null
                    ) {
                        if (extraLevel == null) {
                            // Reset here because showPassportTypes leaves the flag unchanged.
                            docTypesShowed = false
                            showPassportTypes(allSets, startResult!!)
                        } else close()
                    } else if (countryOnCreate == null) openSelectCountry()
                    else close()
                }
            })
    }

    /**
     * A null country from the picker closes the screen. Otherwise the application is started for
     * the picked ISO code and that country's document sets become allSets.
     */
    private fun openSelectCountry() {
        SelectVerifyCountryActivity.getInstance(this) { country: Country? ->
            if (country != null) {
                countryCode = country.ISOCode
                startApplication(country.ISOCode)
                allSets = country.documentSet
            } else close()
        }
    }

    /**
     * With update false, the loaded sets are followed by startApplication. With update true, only
     * the set matching setId is redrawn with its fresh statuses. The progress dialog is shown
     * here; on the first path startApplication dismisses it.
     */
    private fun getSets(update: Boolean) {
        getProgressDialog().show()
        if (Utils.isCoreConnected(this)) {
            val countryTmp = countryCode
            if (countryTmp != null) {
                bag.add(
                    getPassportKit(NCPCore.getInstance()).controller
                        .requestGetSets(countryTmp)
                        .subscribe(
                            { response: DocumentGetSets.Response ->
                                allSets = response.sets
                                // If no set has the current setId any more, the dialog is just
                                // dismissed and the list stays as it was.
                                if (update) {
                                    val set = response.sets
                                        .firstOrNull { it: DocumentSet -> it.ID == setId }
                                    if (set != null) selectPassword(set)
                                    getProgressDialog().dismiss()
                                } else startApplication(countryTmp)
                            },
                            {
                                getProgressDialog().dismiss()
                                val error = getString(R.string.error)
                                val msg = getString(R.string.request_error_repeat)
                                // The last flag is true only for the first load and false for a
                                // refresh.
                                dialog = ViewUtils.showErrorDialog(activity, error, msg, !update)
                            })
                )
            }
        } else getProgressDialog().dismiss()
    }

    /**
     * Rebuilds the list of document sets. Each row's status comes from the
     * startResult.availableSets entry whose setID matches the set's ID, and a tap goes through
     * preSelectPassword. The title, top image and header are restored too, because selectPassword
     * changes them.
     */
    private fun showPassportTypes(
        allSets: Array<DocumentSet>, startResult: StartApplication.Response,
    ) {
        tvType.visibility = VISIBLE
        topImage.setImageResource(R.drawable.ic_passports)
        passLinesLyt.removeAllViews()
        startBtn.visibility = GONE
        val title = getString(R.string.verification)
        setActivityTitle(title, true)
        val dp = Theme.dp(15f)
        val cardLay = ViewUtils.linearMatchWrap()
        cardLay.setMargins(0, 0, 0, dp)
        for (docSet in allSets) {
            val passportItem = RowPassportItem(this)
            passLinesLyt.addView(passportItem, cardLay)
            // The set's name is followed by its level in brackets, e.g. "Passport (2)".
            passportItem.tvName.text = docSet.name + " (" + docSet.verificationLevel + ")"
            passportItem.tvDesc.text = docSet.note
            passportItem.imgState.visibility = INVISIBLE
            val docTypes = startResult.availableSets
            val typeTmp = docTypes.firstOrNull { docType: StartApplication.AvailableSet ->
                docType.setID == docSet.ID
            }
            var color = Theme.getColor("key_rowTextBlack")
            // A missing matching entry or an unknown status is shown as the "new" label in the
            // default colour, the same as NOT_STARTED.
            val rawType = typeTmp?.status
            val statusText = when (rawType) {
                "REJECTED" -> {
                    color = ContextCompat.getColor(this, nexus.appui.R.color.red_color)
                    R.string.rejected
                }

                "IN_PROGRESS" -> {
                    color = ContextCompat.getColor(this, nexus.appui.R.color.orange_color)
                    R.string.in_progress
                }

                "NOT_STARTED" -> R.string.neww

                "APPROVED" -> {
                    color = ContextCompat.getColor(this, nexus.appui.R.color.green)
                    R.string.approved
                }

                else -> R.string.neww
            }
            passportItem.tvStatus.text = getString(R.string.status) + ": " + getString(statusText)
            passportItem.tvStatus.setTextColor(color)
            passportItem.tvStatus.visibility = VISIBLE
            // Names containing "ID" get the ID card icon, e.g. "National ID". The exact name
            // "UNKNOWN" gets the card-back icon, and any other name gets the passport icon.
            passportItem.imageView.setImageResource(
                if (docSet.name.contains("ID")) R.drawable.ic_id_card
                else if (docSet.name == "UNKNOWN") R.drawable.ic_id_card_back
                else R.drawable.ic_old_passport
            )
            passportItem.setOnClickListener { v: View? ->
                if (countryCode == null) return@setOnClickListener
                preSelectPassword(docSet, startResult)
            }
        }
        passportLyt.visibility = VISIBLE
    }

    /**
     * Decides what tapping a set does. While the whole application is in one of the four pending
     * or review statuses, every set only shows a warning. A set that is NOT_STARTED, IN_PROGRESS
     * or REJECTED opens its types. If the application itself is REJECTED it is reset first, and if
     * it is APPROVED it is amended first. An approved set shows the "verified" message, and any
     * other set status does nothing.
     */
    private fun preSelectPassword(docSet: DocumentSet, startResult: StartApplication.Response) {
        if (startResult.status == PENDING || startResult.status == PENDING_AMEND
            || startResult.status == APPROVED_NEED_REVIEW
            || startResult.status == NOT_APPROVED_NEED_REVIEW
        ) {
            val msg = getString(R.string.pending_warning)
            dialog = ViewUtils.showErrorDialog(activity, null, msg, extraLevel != null)
            return
        }
        val docTypes = startResult.availableSets
        val typeTmp = docTypes.firstOrNull { docType: StartApplication.AvailableSet ->
            docType.setID == docSet.ID
        }
        when (typeTmp?.status) {
            "NOT_STARTED", "IN_PROGRESS", "REJECTED" -> {
                when (startResult.status) {
                    REJECTED -> resetApplication(docSet)
                    APPROVED -> amendApplication(startResult.applicationID, docSet)
                    else -> selectPassword(docSet)
                }
            }

            "APPROVED" -> {
                val msg = getString(R.string.you_verified)
                dialog = ViewUtils.showErrorDialog(activity, null, msg, extraLevel != null)
            }
            else -> {
            }
        }
    }

    /**
     * Shows the document types of one set and records it as current through setId, docTypesShowed
     * and a rebuilt rejectedTypes. The start button becomes visible at the end, so its click logic
     * sees the new rejectedTypes.
     */
    private fun selectPassword(docSet: DocumentSet) {
        setId = docSet.ID
        docTypesShowed = true
        rejectedTypes.clear()
        topImage.setImageResource(R.drawable.ic_welcome1)
        val title = getString(R.string.sent_data)
        setActivityTitle(title, true)
        tvType.visibility = GONE
        val dp = Theme.dp(15f)
        val cardLay = ViewUtils.linearMatchWrap()
        cardLay.setMargins(0, 0, 0, dp)
        passLinesLyt.removeAllViews()
        // Documents still to be sent come first, then submitted, then approved ones
        val docTypesList = ArrayList<DocumentType>()
        // Only NONE, REJECTED, SUBMITTED and APPROVED types are listed. For example, [selfie
        // APPROVED, front NONE, back SUBMITTED] is shown as front, back, selfie, and rejectedTypes
        // becomes [front].
        docTypesList.addAll(docSet.types.filter {
            it.status == "NONE" || it.status == "REJECTED"
        })
        docTypesList.addAll(docSet.types.filter { it.status == "SUBMITTED" })
        docTypesList.addAll(docSet.types.filter { it.status == "APPROVED" })
        for (finalType in docTypesList) {
            // rejectedTypes ends up holding exactly the first group of the ordered list.
            if (finalType.status == "NONE" || finalType.status == "REJECTED")
                rejectedTypes.add(finalType)
            val item = RowPassportItem(this)
            passLinesLyt.addView(item, cardLay)
            item.tvName.text = finalType.info.title
            item.tvDesc.text = finalType.info.shortDesc
            val rawName = finalType.name
            when (rawName) {
                "SELFIE" -> item.imageView.setImageResource(R.drawable.ic_selfie)
                "ID_CARD_FRONT" -> item.imageView.setImageResource(R.drawable.ic_id_card)
                "ID_CARD_BACK" -> item.imageView.setImageResource(R.drawable.ic_id_card_back)
                "PASSPORT_FRONT" -> item.imageView.setImageResource(R.drawable.ic_old_passport)
                else -> item.imageView.setImageResource(R.drawable.ic_id_card_back)
            }
            // Only the four listed statuses reach this loop, so each row gets its status colour
            // and the black default is never kept.
            var color = Color.BLACK
            when (finalType.status) {
                "NONE" -> color = Color.GRAY
                "APPROVED" -> color = Color.GREEN
                "REJECTED" -> color = Color.RED
                "SUBMITTED" -> color = -950784
            }
            item.imgState.background = ViewUtils.getCircle(color)
            // Rows still to send request the location first if it is unsent, then open the
            // document screen. Other rows open the same screen. Every branch reads lat and lng as
            // they stand at the moment of the click.
            item.setOnClickListener {
                if (finalType.status == "NONE" || finalType.status == "REJECTED") {
                    if (locationSent) DocumentInfoActivity.getInstance(
                        activity, finalType, applicationId!!,
                        countryCode!!, setId!!, lat, lng
                    )
                    else {
                        sendCurrentLocation()
                        selectedType = finalType
                        DocumentInfoActivity.getInstance(
                            activity, selectedType!!, applicationId!!,
                            countryCode!!, setId!!, lat, lng
                        )
                    }
                } else DocumentInfoActivity.getInstance(
                    activity, finalType, applicationId!!, countryCode!!,
                    setId!!, lat, lng
                )
            }
        }
        startBtn.visibility = VISIBLE
    }

    /**
     * Stores the response as startResult and its application ID. If some set's verificationLevel
     * equals extraLevel it goes straight to that set, otherwise the full set list is shown. The
     * location is then sent for the statuses under which documents can still be added or changed.
     */
    private fun startApplication(countryCode: String) {
        if (!Utils.isCoreConnected(this)) return
        getProgressDialog().show()
        bag.add(getPassportKit(NCPCore.getInstance())
            .controller.startApplication(countryCode)
            .subscribe(
                { response: StartApplication.Response ->
                    getProgressDialog().dismiss()
                    startResult = response
                    applicationId = response.applicationID
                    val matched = allSets.
                    firstOrNull { it.verificationLevel == extraLevel }
                    if (matched != null) preSelectPassword(matched, response)
                    else showPassportTypes(allSets, response)
                    if (response.status == NEW || response.status == REJECTED
                        || response.status == AMENDING || response.status == ELIGIBLE
                        || response.status == PENDING_AMEND
                        || response.status == REQUEST_MORE_DOCUMENTS
                    ) sendCurrentLocation()
                },
                {
                    getProgressDialog().dismiss()
                    val error = getString(R.string.error)
                    val msg = getString(R.string.request_error_repeat)
                    // Unlike the reset, amend and submit errors, this dialog is opened with the
                    // flag set to true.
                    dialog = ViewUtils.showErrorDialog(activity, error, msg, true)
                })
        )
    }

    /**
     * Requires countryCode. The reset response's application ID replaces the current one before
     * the set's types are shown, so later uploads and the submit use the new application.
     */
    private fun resetApplication(docSet: DocumentSet) {
        if (!Utils.isCoreConnected(this)) return
        getProgressDialog().show()
        getPassportKit(NCPCore.getInstance()).controller
            .resetApplication(countryCode!!).also {
                bag.add(it.subscribe(
                    { response: ResetApplication.Response ->
                        applicationId = response.applicationID
                        getProgressDialog().dismiss()
                        selectPassword(docSet)
                    },
                    {
                        getProgressDialog().dismiss()
                        val error = getString(R.string.error)
                        val msg = getString(R.string.request_error_repeat)
                        dialog = ViewUtils.showErrorDialog(activity, error, msg, false)
                    })
                )
            }
    }

    /**
     * Keeps the current applicationId; after the amend succeeds the set's types are shown.
     */
    private fun amendApplication(id: String, docSet: DocumentSet) {
        if (!Utils.isCoreConnected(this)) return
        getProgressDialog().show()
        bag.add(getPassportKit(NCPCore.getInstance()).controller
            .amendApplication(id).subscribe(
                { response: AmendApplication.Response ->
                    getProgressDialog().dismiss()
                    selectPassword(docSet)
                },
                {
                    getProgressDialog().dismiss()
                    val error = getString(R.string.error)
                    val msg = getString(R.string.request_error_repeat)
                    dialog = ViewUtils.showErrorDialog(activity, error, msg, false)
                })
        )
    }

    /**
     * The session request takes longitude first and latitude second. When offline, it only logs
     * and locationSent stays false, so a later call tries again.
     */
    private fun sendLocation(lat: Double, lng: Double) {
        val core = NCPCore.getInstance()
        if (core.network.isConnected) {
            val session = getSession(core)
            bag.add(session.requestSetLocation(lng, lat).subscribe(
                { response: SetLocation.Response -> locationSent = true },
                { err: Throwable ->
                    locationSent = true
                    Log.e(TAG, "sendLocation: $err")
                })
            )
        } else Log.e(TAG, "sendLocation: no internet connection")
    }

    /**
     * Has no connectivity check of its own; the start button checks before calling it, and
     * onActivityResult does not. On success the screen switches to its finished state, in which
     * the relabelled button and back press both close it.
     */
    private fun submitApplication() {
        getProgressDialog().show()
        bag.add(
            getPassportKit(NCPCore.getInstance())
                .controller.submitApplication(applicationId!!)
                .subscribe(
                    { response: SubmitApplication.Response ->
                        topImage.setImageResource(R.drawable.ic_welcome1)
                        passLinesLyt.removeAllViews()
                        startBtn.visibility = VISIBLE
                        startBtn.setText(R.string.close)
                        tvFinish.visibility = VISIBLE
                        tvType.visibility = GONE
                        val titleTmp = getString(R.string.finish_verification)
                        setActivityTitle(titleTmp, true)
                        getProgressDialog().dismiss()
                    },
                    {
                        getProgressDialog().dismiss()
                        val error = getString(R.string.error)
                        val msg = getString(R.string.request_error_repeat)
                        dialog = ViewUtils.showErrorDialog(activity, error, msg, false)
                    })
        )
    }

    private fun sendCurrentLocation() {
        // Without both permissions they are asked for, and the location is sent once granted. With
        // a null location, locationSent stays false.
        if (checkHasLocation()) {
            // With no delegate the safe call does nothing, and locationSent stays false.
            val delegate =
                getPassportKit(NCPCore.getInstance())
                    .controller.delegate
            delegate?.getCurrentLocation(this) { loc: Location? ->
                if (loc == null) return@getCurrentLocation
                try {
                    lat = loc.latitude
                    lng = loc.longitude
                    sendLocation(lat, lng)
                } catch (e: Exception) {
                    Logger.log("${TAG}:sendCurrentLocation: ", e)
                }
            }
        } else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries only when both location permissions were granted; if they were denied, nothing
        // is sent and the next sendCurrentLocation call asks again.
        if (requestCode == REQUEST_LOCATION && checkHasLocation()) sendCurrentLocation()
    }

    private fun checkHasLocation(): Boolean {
        return Utils.hasReadLocationPermission(this)
                && Utils.hasReadCoarseLocationPermission(this)
    }

    /**
     * Handles results sent back under RESULT_CODE. "all" submits at once. "one" submits only when
     * the returned type is the single type still to send. Otherwise the current set is reloaded
     * through getSets(true): e.g. with [front, back] still to send and front returned, the list
     * refreshes. The non-null assertion on data requires a result intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == RESULT_CODE) {
            val returnTo = data!!.getStringExtra(RESULT_STEPS)
            val type = data.getStringExtra(RESULT_TYPE)
            if (RESULT_ALL == returnTo) submitApplication() else if (RESULT_ONE == returnTo) {
                if (rejectedTypes.size == 1 && rejectedTypes[0].type == type) submitApplication()
                else {
                    getProgressDialog().show()
                    getSets(true)
                }
            }
        }
    }

    /**
     * Returns RESULT_OK with an empty intent, set on the parent activity when this screen is
     * embedded in one.
     */
    private fun close() {
        val result = Intent()
        if (parent == null) setResult(RESULT_OK, result)
        else parent.setResult(RESULT_OK, result)
        finish()
    }

    override fun onDestroy() {
        // Disposes all pending requests so their callbacks no longer touch this screen's views
        // after it is destroyed.
        bag.clear()
        super.onDestroy()
    }

    /**
     * RESULT_STEPS, RESULT_TYPE and the RESULT_ALL and RESULT_ONE values are the keys and values
     * onActivityResult reads from the returned intent.
     */
    companion object {
        const val RESULT_CODE = 500
        const val RESULT_STEPS = "steps"
        const val RESULT_ALL = "all"
        const val RESULT_ONE = "one"
        const val RESULT_TYPE = "doc_type"
        private const val EXTRA_COUNTRY = "COUNTRY_CODE"
        private const val EXTRA_VERIFICATION_LEVEL = "EXTRA_LEVEL"
        private const val EXTRA_APPLICATION_ID = "EXTRA_ID"
        /**
         * Request code that links sendCurrentLocation's permission request to
         * onRequestPermissionsResult.
         */
        private const val REQUEST_LOCATION = 1011
        private val TAG = VerifyActivity::class.java.simpleName

        /**
         * Opens the passport verification activity
         *
         * @param context           class context
         * @param countryISOCode    country ISO code
         * @param verificationLevel required verification level
         * @param requestCode       in case if you want get callback after close activity.
         * Default parameter = 555
         */
        @JvmStatic
        fun getInstance(
            context: Activity, countryISOCode: String?,
            verificationLevel: Int? = null, requestCode: Int = 555
        ) {
            // A null level is stored as a null extra, so getIntExtra in onCreate falls back to -1
            // and turns it back into null. When the screen closes through close, the caller
            // receives RESULT_OK under requestCode.
            val subAct = Intent(context, VerifyActivity::class.java)
            subAct.putExtra(EXTRA_COUNTRY, countryISOCode)
            subAct.putExtra(EXTRA_VERIFICATION_LEVEL, verificationLevel)
            subAct.putExtra(EXTRA_APPLICATION_ID, "applicationId")
            context.startActivityForResult(subAct, requestCode)
        }

        /**
         * Opens the passport verification activity
         *
         * @param context           class context
         * @param countryISOCode    country ISO code
         * @param verificationLevel required verification level
         * @param requestCode       in case if you want get callback after close activity.
         * Default parameter = 555
         */
        @JvmStatic
        fun getInstance(
            context: Fragment, countryISOCode: String?,
            verificationLevel: Int? = null, requestCode: Int = 555
        ) {
            // Same extras as the Activity variant; starting from the fragment delivers the result
            // to that fragment's onActivityResult.
            val subAct = Intent(context.context, VerifyActivity::class.java)
            subAct.putExtra(EXTRA_COUNTRY, countryISOCode)
            subAct.putExtra(EXTRA_VERIFICATION_LEVEL, verificationLevel)
            subAct.putExtra(EXTRA_APPLICATION_ID, "applicationId")
            context.startActivityForResult(subAct, requestCode)
        }
    }
}
