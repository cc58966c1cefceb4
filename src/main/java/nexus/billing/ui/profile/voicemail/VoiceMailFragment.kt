/*
 * Builds a voicemail greetings screen in code: it lists default and custom greetings fetched
 * through VoiceMailViewModel, lets the user set the active greeting, delete one by long press, and
 * download and play a greeting's WAV file, and records a new greeting to a WAV file. Recording
 * runs startRecording, then a one-second timer, then stopRecording (from the button, back press or
 * reaching maxDuration), then a length check, a name dialog, and finally upload, whose results go
 * to VoiceMailUploadCollector. Recording and playback share tvRecord, tvCurrentTime and
 * recordProgress, and stop() resets all three. The account settings subscription must emit or fail
 * before the greetings list is fetched, because that fetch is started only from its callbacks.
 * Instances should come from getInstance, because profileService and profilePlanId are set nowhere
 * else.
 */
package nexus.billing.ui.profile.voicemail

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.media.AudioFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.transition.TransitionInflater
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.viewModels
import com.google.android.material.appbar.MaterialToolbar
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.Theme.font_2
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.recorder.AudioRecordConfig
import nexus.appui.utils.recorder.PullTransport
import nexus.appui.utils.recorder.PullableSource
import nexus.appui.utils.recorder.WavRecorder
import nexus.billing.R
import nexus.billing.methods.profile.ProfileService
import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.billing.ui.rows.RowVoiceMail
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.getAccount
import nexus.core.controllers.getFile
import nexus.core.util.Logger

class VoiceMailFragment : BaseFragment() {

    private lateinit var tvRecord: TextView
    /**
     * Non-null only between a successful startRecording and a successful stopRecording.
     */
    private var recorder: WavRecorder.Recorder? = null
    /**
     * Non-null only while a greeting is playing. stop() releases it and sets it back to null.
     */
    private var player: MediaPlayer? = null

    /**
     * Request codes passed to the permission checks. onRequestPermissionsResult compares against
     * STORAGE_PERMISSION.
     */
    private val AUDIO_PERMISSION = 55
    private val STORAGE_PERMISSION = 66

    private lateinit var tvCurrentTime: TextView
    private lateinit var tvMaxTime: TextView
    private lateinit var tvStop: TextView
    /**
     * Toggles the record button between start and stop. The back press handler checks timer
     * instead.
     */
    private var isRecording = false
    private var timer: Timer? = null
    private lateinit var recordProgress: ProgressBar

    private val viewModel: VoiceMailViewModel by viewModels()

    /**
     * Icon of the row that is playing now. Clicking that same icon again stops playback instead of
     * restarting it.
     */
    private var lastPlayIcon: ImageView? = null

    /**
     * Local path of the recording being uploaded. The name dialog's Delete button clears it.
     */
    internal var uploadingUrl: String? = null
    /**
     * Trimmed greeting name taken from the name dialog before upload starts. It is internal, so
     * other classes in the module can read it.
     */
    internal var enteredName: String = ""
    private var downloadingUrl: String? = null

    /**
     * Target file of the latest recording, named from a random UUID.
     */
    private var recordFile: File? = null
    /**
     * Wall-clock milliseconds when recording started. The timer and stopRecording derive elapsed
     * whole seconds from it.
     */
    private var startTime: Long = 0

    /**
     * Limits in seconds. The defaults 30 and 5 apply until account settings supply greeting length
     * limits.
     */
    private var maxDuration: Int = 30
    private var minDuration: Int = 5

    /**
     * Both are set only by getInstance. While either is null, no row shows as active and
     * setGreeting does nothing.
     */
    private var profileService: ProfileService? = null
    private var profilePlanId: String? = null

    private lateinit var defaultCard: CardView
    private var playTimer: CountDownTimer? = null
    private lateinit var customCard: CardView
    private lateinit var defaultContent: LinearLayout
    private lateinit var customContent: LinearLayout

    /**
     * Holds the settings subscription. onDestroyView clears it.
     */
    private val bag = CompositeDisposable()

    /**
     * Last fetched greetings. setGreeting redraws from it without fetching again.
     */
    internal var voiceMailResult: GetVoiceMail.Response? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = requireContext()

        val dp10: Int = dp(10f)
        val dp5: Int = dp(5f)

        val linear = LinearLayout(context)
        linear.fitsSystemWindows = true
        linear.isClickable = true
        linear.orientation = LinearLayout.VERTICAL
        // Clickable root, so touches do not fall through to views behind this fragment.
        linear.setBackgroundColor(theme.getColor("key_whiteBackground"))

        // Toolbar
        toolbar = MaterialToolbar(context)
        linear.addView(toolbar, ViewUtils.linearMatchWrap())
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
        toolbar.elevation = dp(5f).toFloat()
        setTitle(R.string.voice_mail)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.navigationIcon?.setColorFilter(
            theme.getColor("key_actionBarText"),
            PorterDuff.Mode.SRC_IN
        )
        toolbar.setNavigationOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        val scroll = ScrollView(requireContext())
        scroll.isFillViewport = true
        linear.addView(scroll, ViewUtils.linearMatchMatch())

        val mainLinear = LinearLayout(requireContext())
        scroll.addView(mainLinear, ViewUtils.scrollMatchMatch())
        mainLinear.orientation = LinearLayout.VERTICAL
        mainLinear.setPadding(0, dp(10f), 0, 0)

        defaultCard = CardView(requireContext())
        // The same params object is used for all three cards, so they share identical margins.
        val cardParams = ViewUtils.linearMatchWrap()
        cardParams.setMargins(ViewUtils.getCardMargin(), dp10, ViewUtils.getCardMargin(), dp10)
        mainLinear.addView(defaultCard, cardParams)
        // The greeting cards stay hidden until showVoiceMails finds entries for them.
        defaultCard.visibility = View.GONE
        defaultCard.cardElevation = dp(1f).toFloat()
        defaultCard.radius = ViewUtils.getCardRadius()
        defaultCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        val defaultLyt = LinearLayout(requireContext())
        defaultCard.addView(defaultLyt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        defaultLyt.orientation = LinearLayout.VERTICAL
        val defaultTv = TextView(requireContext())
        defaultLyt.addView(defaultTv, ViewUtils.linearMatchWrap())
        defaultTv.typeface = font_2
        defaultTv.setText(R.string.default_greetings)
        defaultTv.setTextColor(theme.getColor("key_primaryColor"))
        defaultTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        defaultTv.setPadding(dp(20f), dp(5f), dp10, dp(2f))
        defaultContent = LinearLayout(requireContext())
        defaultContent.setPadding(dp(20f), 0, dp(20f), 0)
        defaultLyt.addView(defaultContent, ViewUtils.linearMatchWrap())
        defaultContent.orientation = LinearLayout.VERTICAL

        customCard = CardView(requireContext())
        mainLinear.addView(customCard, cardParams)
        customCard.visibility = View.GONE
        customCard.cardElevation = dp(1f).toFloat()
        customCard.radius = ViewUtils.getCardRadius()
        customCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        val customLyt = LinearLayout(requireContext())
        customCard.addView(customLyt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        customLyt.orientation = LinearLayout.VERTICAL
        val customTv = TextView(requireContext())
        customLyt.addView(customTv, ViewUtils.linearMatchWrap())
        customTv.typeface = font_2
        customTv.setText(R.string.custom_greetings)
        customTv.setTextColor(theme.getColor("key_primaryColor"))
        customTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        customTv.setPadding(dp(20f), dp(5f), dp10, dp(2f))
        customContent = LinearLayout(requireContext())
        customContent.setPadding(dp(20f), 0, dp(20f), 0)
        customLyt.addView(customContent, ViewUtils.linearMatchWrap())
        customContent.orientation = LinearLayout.VERTICAL


        // Record
        val recordCard = CardView(requireContext())
        mainLinear.addView(recordCard, cardParams)
        recordCard.cardElevation = dp(1f).toFloat()
        recordCard.radius = ViewUtils.getCardRadius()
        recordCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        val recordLyt = LinearLayout(requireContext())
        recordCard.addView(recordLyt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        recordLyt.orientation = LinearLayout.VERTICAL
        val recordTv = TextView(requireContext())
        recordLyt.addView(recordTv, ViewUtils.linearMatchWrap())
        recordTv.typeface = font_2
        recordTv.setText(R.string.listen_record)
        recordTv.setTextColor(theme.getColor("key_primaryColor"))
        recordTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        recordTv.setPadding(dp(20f), dp5, dp10, 0)
        val progressLyt = LinearLayout(requireContext())
        recordLyt.addView(progressLyt, ViewUtils.linearMatchWrap())
        progressLyt.orientation = LinearLayout.HORIZONTAL
        progressLyt.gravity = Gravity.CENTER_VERTICAL
        progressLyt.setPadding(dp(20f), dp10, dp(20f), dp10)
        tvCurrentTime = TextView(requireContext())
        progressLyt.addView(tvCurrentTime, ViewUtils.frameWrapWrap())
        tvCurrentTime.typeface = font_2
        tvCurrentTime.setTextColor(theme.getColor("key_greyColor"))
        tvCurrentTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvCurrentTime.text = "00:00"
        recordProgress = ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal)
        // Progress is a percentage: of maxDuration while recording, and of the track length during
        // playback.
        recordProgress.max = 100
        val progressParams = ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        progressParams.setMargins(dp10, 0, dp10, 0)
        progressLyt.addView(recordProgress, progressParams)
        tvMaxTime = TextView(requireContext())
        progressLyt.addView(tvMaxTime, ViewUtils.frameWrapWrap())
        tvMaxTime.typeface = font_2
        tvMaxTime.setTextColor(theme.getColor("key_greyColor"))
        tvMaxTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvMaxTime.text = "00:00"
        val view = View(requireContext())
        val lineParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        recordLyt.addView(view, lineParams)
        view.setBackgroundColor(theme.getColor("key_dividerGrey"))
        val btnLyt = FrameLayout(requireContext())
        recordLyt.addView(btnLyt, ViewUtils.linearMatchWrap())
        tvStop = TextView(requireContext())
        btnLyt.addView(tvStop, ViewUtils.frameWrapWrap())
        tvStop.typeface = font_2
        tvStop.setTextColor(theme.getColor("key_greyColor"))
        tvStop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvStop.setPadding(dp(20f), dp10, dp(20f), dp10)
        tvStop.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
        tvStop.setOnClickListener {
        }
        tvRecord = TextView(requireContext())
        val recordParams = ViewUtils.frameWrapWrap()
        recordParams.gravity = Gravity.END
        btnLyt.addView(tvRecord, recordParams)
        tvRecord.typeface = font_2
        tvRecord.setText(R.string.record)
        tvRecord.setTextColor(theme.getColor("key_primaryColor"))
        tvRecord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvRecord.setPadding(dp(20f), dp10, dp(20f), dp10)
        tvRecord.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
        // While a greeting plays (playTimer set), this button stops playback. Otherwise both
        // permission checks must pass before it toggles recording; when they fail, nothing happens
        // on this click.
        tvRecord.setOnClickListener {
            if (playTimer == null) {
                val permission =
                    AppPermissionUtils.checkRecordAudioPermission(this, AUDIO_PERMISSION)
                if (permission && AppPermissionUtils.checkWriteExternalStorage(
                        requireActivity(),
                        STORAGE_PERMISSION
                    )
                ) {
                    if (isRecording) {
                        stopRecording()
                    } else {
                        startRecording()
                    }
                }
            } else {
                stop()
            }
        }
        val tvInfo = TextView(requireContext())
        mainLinear.addView(tvInfo, ViewUtils.linearMatchWrap())
        tvInfo.typeface = font_2
        // First drawn with the default limits, then redrawn if the settings carry their own.
        tvInfo.text = String.format(
            "%s\n%s",
            String.format(getString(R.string.max_duration), maxDuration),
            String.format(getString(R.string.min_duration), minDuration)
        )
        tvInfo.setTextColor(theme.getColor("key_greyColor"))
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvInfo.setPadding(ViewUtils.getDescPadding(), dp(5f), ViewUtils.getDescPadding(), dp10)

        val currentSettings = NCPCore.instance.getAccount().currentSettings
        // Each emission, successful or failed, refreshes the max time label and fetches the
        // greetings. Limits are converted with toInt(), and length.max becomes the recording cap
        // the timer enforces.
        bag.add(
            currentSettings.subscribe(
                {
                    it.settingsParams?.app?.voicemail?.greeting?.length?.let { length ->
                        minDuration = length.min.toInt()
                        maxDuration = length.max.toInt()
                        tvInfo.text = String.format(
                            "%s\n%s",
                            String.format(getString(R.string.max_duration), maxDuration),
                            String.format(getString(R.string.min_duration), minDuration)
                        )
                    }
                    tvMaxTime.text = formatSecond(maxDuration.toLong())
                    getVoiceMails()
                },
                {
                    tvMaxTime.text = formatSecond(maxDuration.toLong())
                    getVoiceMails()
                }
            )
        )

        // Tied to viewLifecycleOwner, so the callback goes away with the view. While the timer
        // runs, back ends the recording (which may open the name dialog) instead of leaving the
        // screen.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (timer == null) {
                        requireActivity().supportFragmentManager.popBackStack()
                    } else {
                        stopRecording()
                    }
                }
            })

        return linear
    }

    override fun onDestroyView() {
        // The timer stops first, so no tick touches views while they are torn down. A failure
        // while stopping the recorder is logged and does not block cleanup.
        stopTimer()
        try {
            recorder?.stopRecording()
        } catch (e: Exception) {
            Log.e(TAG, "onDestroyView: ", e)
        }
        recorder = null
        isRecording = false
        // clear() disposes the current subscriptions but leaves the bag usable if a new view is
        // created.
        bag.clear()
        super.onDestroyView()
    }

    private fun formatSecond(second: Long): String {
        // Splits seconds into minutes and seconds without capping minutes. For example, 75 gives
        // "01:15" and 3600 gives "60:00".
        return String.format(Locale.getDefault(), "%02d:%02d", second / 60, second % 60)
    }

    private fun getVoiceMails() {
        // Each call adds a new observer to the LiveData returned for this request. SUCCESS caches
        // the result and then redraws the list.
        viewModel.getVoiceMail().observe(viewLifecycleOwner) { response ->
            when (response.status) {
                Resource.Status.LOADING -> {
                    progressDialog.show()
                }

                Resource.Status.SUCCESS -> {
                    val result = response.data ?: return@observe
                    voiceMailResult = result
                    progressDialog.dismiss()
                    showVoiceMails(result)
                }

                Resource.Status.ERROR -> {
                    progressDialog.dismiss()
                }

                else -> {}
            }
        }
    }

    /**
     * Rows are rebuilt from scratch on each call, so calling it again replaces the list rather
     * than appending to it.
     */
    internal fun showVoiceMails(result: GetVoiceMail.Response) {
        defaultContent.removeAllViews()
        customContent.removeAllViews()
        progressDialog.dismiss()
        // Every row except the last gets a divider below it. With three greetings, indices 0 and 1
        // get one and index 2 does not.
        for ((index, g) in result.defaultGreetings.withIndex()) {
            createViewItem(
                defaultContent, g,
                index < result.defaultGreetings.size - 1
            )
        }

        for ((index, g) in result.customGreetings.withIndex()) {
            createViewItem(
                customContent, g,
                index < result.customGreetings.size - 1
            )
        }

        defaultCard.visibility =
            if (result.defaultGreetings.isNotEmpty()) View.VISIBLE else View.GONE
        customCard.visibility = if (result.customGreetings.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun createViewItem(
        parent: LinearLayout,
        greeting: GetVoiceMail.Greeting,
        addLine: Boolean
    ) {
        // Exactly one greeting can match the service's current voicemail id, and that row shows
        // the check mark.
        val isActive = greeting.id == profileService?.voicemail?.id
        // The local copy is looked up by fileId plus ".wav", the same path that download writes
        // to.
        val file = NCPCore.instance.getFile().getFile(
            FileController.FileType.VOICES,
            "${greeting.fileId}.wav"
        )
        // Read once while building the row. After a download, the icon changes only when the list
        // is rebuilt.
        val isDownloaded = file.exists()

        val row = RowVoiceMail(requireActivity())
        parent.addView(row, ViewUtils.linearMatchWrap())

        row.tvName.text = greeting.name
        row.check.visibility = if (isActive) View.VISIBLE else View.GONE
        // Greetings without a fileId have nothing to play or download, so the button is hidden.
        row.actionBtn.visibility = if (greeting.fileId != null) View.VISIBLE else View.GONE
        row.actionBtn.setImageResource(
            if (isDownloaded) R.drawable.ic_play else R.drawable.ic_download
        )

        row.nameLyt.setOnClickListener {
            if (!isActive) {
                setGreeting(greeting.id)
            }
        }

        row.nameLyt.setOnLongClickListener {
            val item = arrayListOf<SelectMenuItem>()
            item.add(SelectMenuItem(getString(R.string.delete), R.drawable.ic_delete_black_24dp))
            SelectMenuSheet(requireContext(), greeting.name, item).showDialog { pos ->
                if (pos == 0)
                    removeGreeting(greeting.id)
            }
            // Returning true consumes the long press, so on release the click listener above does
            // not run.
            true
        }

        row.actionBtn.setOnClickListener {
            // A downloaded file toggles playback. Otherwise a download starts only with storage
            // permission and a connection, and fails silently without them.
            if (isDownloaded) {
                if (row.actionBtn == lastPlayIcon) {
                    stop()
                } else {
                    play(row.actionBtn, file)
                }
            } else {
                if (AppPermissionUtils.checkWriteExternalStorage(requireActivity(), STORAGE_PERMISSION)) {
                    if (ViewUtils.isOnline(requireActivity())) {
                        progressDialog.show()
                        downloadingUrl = greeting.fileId
                        download(greeting)
                    }
                }
            }
        }

        if (addLine) {
            val divider = View(requireContext())
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1
            )
            // The left inset lines the divider up past the row's leading area.
            params.setMargins(dp(50f), 0, 0, 0)
            parent.addView(divider, params)
            divider.setBackgroundColor(theme.getColor("key_dividerGrey"))
        }
    }

    private fun download(greeting: GetVoiceMail.Greeting) {
        // Without a fileId there is nothing to fetch. This matches the hidden action button.
        val fileId = greeting.fileId ?: return
        val url = NCPCore.instance.getFile()
            .getServerUrl(fileId, FileController.FileType.VOICES, false)
        val path = NCPCore.instance.getFile().getFile(
            FileController.FileType.VOICES,
            "${greeting.fileId}.wav"
        )
        // The network and file work run on the IO dispatcher. downloadVoiceMail reports back to
        // the fragment.
        CoroutineScope(Dispatchers.IO).launch {
            downloadVoiceMail(url, path)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION) {
            AppPermissionUtils.hasWriteExternalStorage(requireActivity())
        }
    }

    private fun startRecording() {
        try {
            // Ends any playback and resets the shared labels and progress before recording takes
            // them over.
            stop()
            recordFile = file()
            recorder = WavRecorder.wav(
                PullTransport.Default(getMic()) { audioChunk ->
                    val amplitude = (audioChunk.maxAmplitude() / 200.0).toFloat()
                    Log.d(TAG, "RecordingChunk:$amplitude")
                },
                recordFile!!
            )
            // The button reads Stop before recording begins, so the next click goes to
            // stopRecording.
            tvRecord.setText(R.string.stop)
            recorder?.startRecording()
            startTime = System.currentTimeMillis()
            isRecording = true
            // The timer starts last, after startTime is set, so the first tick measures from the
            // real start.
            startTimer()
        } catch (e: Exception) {
            Logger.log(TAG + ".startRecording", e.message ?: e.toString(), true)
        }
    }

    private fun stopRecording() {
        try {
            // Cleared first, so the button goes back to starting a new recording even if stopping
            // fails below.
            isRecording = false
            try {
                recorder?.stopRecording()
                // Cleared only after a successful stop. After an IOException the old recorder
                // reference stays.
                recorder = null
            } catch (e: IOException) {
                e.printStackTrace()
            }
            stopTimer()
            tvRecord.setText(R.string.record)
            tvCurrentTime.text = "00:00"
            recordProgress.progress = 0
            if (recordFile != null) {
                // Elapsed time is truncated to whole seconds. With minDuration 5, a 4.9 s
                // recording counts as 4, so the file is deleted and an error is shown; 7 s opens
                // the name dialog.
                val duration = (System.currentTimeMillis() - startTime) / 1000
                if (duration < minDuration) {
                    recordFile?.delete()
                    ViewUtils.showErrorDialog(
                        requireActivity(),
                        null,
                        String.format(getString(R.string.min_duration), minDuration),
                        false
                    )
                    tvCurrentTime.text = "00:00"
                    recordProgress.progress = 0
                } else {
                    showNameDialog(recordFile!!.path)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "stopRecording: ", e)
        }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    private fun startTimer() {
        // The first tick comes after one second, then one every second. It runs on the Timer
        // thread, so all view work is posted to the UI thread.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                requireActivity().runOnUiThread {
                    val second = (System.currentTimeMillis() - startTime) / 1000
                    tvCurrentTime.text = formatSecond(second)
                    val proggressMax = (100 * second).toInt()
                    // Percent of maxDuration reached. With maxDuration 30 at second 12, 1200 / 30
                    // gives 40. The value is capped at 100.
                    val progressValue = proggressMax / maxDuration
                    recordProgress.progress = minOf(progressValue, 100)
                    // At the first tick where elapsed seconds reach maxDuration, recording stops
                    // as if the user had pressed Stop.
                    if (second >= maxDuration)
                        stopRecording()
                }
            }
        }, 1000, 1000)
    }

    /**
     * When offline nothing is uploaded, no dialog appears, and uploadingUrl still holds the path.
     * VoiceMailUploadCollector handles the upload flow's results.
     */
    internal fun upload(path: String) {
        uploadingUrl = path
        if (ViewUtils.isOnline(requireActivity())) {
            // The upload runs on the IO dispatcher. The progress dialog is shown at once on the
            // calling thread.
            CoroutineScope(Dispatchers.IO).launch {
                NCPCore.instance.getFile().addUploadTask(uploadingUrl!!).collect(VoiceMailUploadCollector(this@VoiceMailFragment))
            }
            progressDialog.show()
        }
    }

    private fun setGreeting(id: String) {
        // Without plan and service ids, the request cannot be built, so the click is ignored.
        if (profilePlanId == null || profileService == null)
            return
        viewModel.setVoiceMail(profilePlanId!!, profileService!!.id, id)
            .observe(viewLifecycleOwner) { response ->
                when (response.status) {
                    Resource.Status.LOADING -> progressDialog.show()
                    Resource.Status.SUCCESS -> {
                        progressDialog.dismiss()
                        // The active id comes from the response. The list is redrawn from the
                        // cached result, so the check mark moves without another fetch.
                        profileService?.voicemail = response.data?.voicemail
                        voiceMailResult?.let { showVoiceMails(it) }
                    }

                    Resource.Status.ERROR -> {
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(
                            requireActivity(), null,
                            getString(R.string.request_error_repeat), false
                        )
                    }

                    else -> {}
                }
            }
    }

    private fun showNameDialog(uploadUrl: String) {
        val lyt = LinearLayout(requireContext())
        lyt.setPadding(dp(10f), 0, dp(10f), 0)
        val edt = EditText(requireContext())
        lyt.addView(edt, ViewUtils.linearMatchWrap())
        edt.setHint(R.string.greeting_name)
        edt.setTextColor(theme.getColor("key_rowTextBlack"))
        edt.setHintTextColor(theme.getColor("key_greyColor"))
        edt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Names are capped at 48 characters as typed.
        edt.filters = arrayOf(InputFilter.LengthFilter(48))

        val builder = AlertDialog.Builder(requireContext(), Theme.dialogTheme)
        builder.setTitle(R.string.set_greeting_name)
        // Not cancelable, so the user must choose either Delete, which removes the recording, or
        // Save, which uploads it.
        builder.setCancelable(false)
        builder.setView(lyt)
        builder.setNegativeButton(R.string.delete) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
            // Clearing uploadingUrl and deleting the file leaves no trace of the discarded
            // recording.
            uploadingUrl = null
            recordFile?.delete()
        }
        builder.setPositiveButton(R.string.save) { _: DialogInterface, _: Int ->
            enteredName = edt.text.toString().trim()
            upload(uploadUrl)
        }

        val dialog = builder.create()
        dialog.show()
        // Dialog buttons exist only after show(), so this lookup must follow it. Save starts
        // disabled; VoiceMailNameWatcher controls it from then on.
        val saveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        saveBtn?.isEnabled = false

        edt.addTextChangedListener(VoiceMailNameWatcher(saveBtn))
    }

    /**
     * Registers an uploaded file as a greeting under the given name. On success, the whole list is
     * fetched again so the new custom greeting appears.
     */
    internal fun addGreeting(fileId: String, name: String) {
        viewModel.addVoiceMail(fileId, name).observe(viewLifecycleOwner) { response ->
            when (response.status) {
                Resource.Status.LOADING -> {
                    progressDialog.show()
                }

                Resource.Status.SUCCESS -> {
                    progressDialog.dismiss()
                    getVoiceMails()
                }

                Resource.Status.ERROR -> {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(
                        requireActivity(), null,
                        getString(R.string.request_error_repeat), false
                    )
                }

                else -> {}
            }
        }
    }

    private fun removeGreeting(greetingId: String) {
        // Deletes the greeting on the server. On success, the list is fetched again so the removed
        // row disappears.
        viewModel.removeVoiceMail(greetingId).observe(viewLifecycleOwner) { response ->
            when (response.status) {
                Resource.Status.LOADING -> {
                    progressDialog.show()
                }

                Resource.Status.SUCCESS -> {
                    progressDialog.dismiss()
                    getVoiceMails()
                }

                Resource.Status.ERROR -> {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(
                        requireActivity(), null,
                        getString(R.string.request_error_repeat), false
                    )
                }

                else -> {}
            }
        }
    }

    private fun getMic(): PullableSource {
        // Mono microphone input at 44100 Hz with 16-bit PCM samples, matching the WAV container
        // the recorder writes.
        return PullableSource.Default(
            AudioRecordConfig.Default(
                MediaRecorder.AudioSource.MIC,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.CHANNEL_IN_MONO,
                44100
            )
        )
    }

    private fun file(): File {
        // A random UUID name gives each recording a fresh file, so an older recording is never
        // overwritten.
        return NCPCore.instance.getFile().getFile(FileController.FileType.VOICES, "${UUID.randomUUID()}.wav")
    }

    private fun play(icon: ImageView, file: File) {
        try {
            // Ends any earlier playback, so only one MediaPlayer exists at a time and the previous
            // row's icon goes back to play.
            stop()
            tvRecord.setText(R.string.stop)
            lastPlayIcon = icon
            lastPlayIcon?.setImageResource(R.drawable.ic_pause)

            player = MediaPlayer()
            player?.setDataSource(file.path)
            // prepare() is synchronous and loads the file before start(). A missing or unreadable
            // file throws IOException, which is caught below.
            player?.prepare()
            player?.start()
            player?.isLooping = false
            // The end of playback is handled here rather than in the timer's onFinish, resetting
            // the player, icon and progress.
            player?.setOnCompletionListener {
                stop()
            }

            val duration = player?.duration ?: 0
            playTimer = object: CountDownTimer((duration * 1000).toLong(), 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    requireActivity().runOnUiThread {
                        val second = player!!.currentPosition / 1000
                        tvCurrentTime.text = formatSecond(second.toLong())
                        // Both values are in milliseconds. At position 15000 of 60000, the label
                        // shows "00:15" and progress is 25.
                        recordProgress.progress = player!!.currentPosition * 100 / duration
                    }
                }

                override fun onFinish() {}
            }.apply { start() }

        } catch (e: IOException) {
            Log.e(TAG, "stopRecording: ${e.message}")
        }
    }

    /**
     * Safe to call when nothing is playing. startRecording and play call it first to reset the
     * shared record button, time label and progress bar.
     */
    private fun stop() {
        try {
            tvRecord.setText(R.string.record)

            playTimer?.cancel()
            playTimer = null

            // stop() is called only on a playing player. release() runs either way, and the
            // reference is cleared so the next play creates a new player.
            if (player?.isPlaying == true)
                player?.stop()
            player?.release()
            player = null
            recordProgress.progress = 0
            lastPlayIcon?.setImageResource(R.drawable.ic_play)
            lastPlayIcon = null
            tvCurrentTime.text = "00:00"
        } catch (e: Exception) {
            Log.e(TAG, "stop: ", e)
        }
    }

    companion object {
        const val TAG = "VoiceMailFragment"
        /**
         * The plan id and service are kept only in fields. The arguments bundle stays empty, so
         * neither of them is stored in it.
         */
        fun getInstance(profilePlanId: String, profileService: ProfileService): VoiceMailFragment {
            val fragment = VoiceMailFragment()
            fragment.profileService = profileService
            fragment.profilePlanId = profilePlanId
            fragment.setBaseTag(TAG)
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
