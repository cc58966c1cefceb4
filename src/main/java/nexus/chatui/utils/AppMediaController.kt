/*
 * Keeps one process-wide MediaRecorder and one MediaPlayer, both driven from a main-looper
 * handler. startRecording opens the recorder and schedules recordTick, which samples the
 * microphone level every 100 ms into amplitudes and posts the elapsed time. stopRecording cancels
 * that tick, closes the file and, if kept, builds a MediaVoice whose waveform comes from
 * encodeWaveform and whose file goes into recordedFiles. playMessage, pause, resume and
 * finishPlaying change player, playingMessageId and paused together and report to
 * playbackListener, while playTick polls the position every 200 ms. Starting a recording stops
 * playback first, and no field is guarded by a lock.
 */
package nexus.chatui.utils

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.WeakHashMap
import nexus.appui.utils.AppNotificationCenter
import nexus.chat.models.MessageObject
import nexus.chatui.ChatUiController
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.getFile
import nexus.core.methods.publicmethods.PublicMessage

/**
 * Records voice messages and plays them back, one at a time.
 *
 * Recording reports through AppNotificationCenter on the main thread: AudioRecordingStarted,
 * AudioRecordingProgressChanged (args[1] is the elapsed time in ms), AudioRecordingStopped,
 * AudioRecordingSend (args[1] is the MediaVoice) and AudioRecordingError; args[0] is the channel.
 */
class AppMediaController private constructor() {

    /**
     * Told on the main thread how the playing voice message goes.
     */
    interface PlaybackListener {
        fun onPlaybackProgress(localMessageId: String, seconds: Int, progress: Float)
        fun onPlaybackStateChanged(localMessageId: String, playing: Boolean, ended: Boolean)
    }

    /**
     * Both ticks run on this main-looper handler, so notifications and listener calls from them
     * arrive on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingChannelId: String? = null
    private var recordingStart = 0L
    /**
     * Holds one sample per recordTick; it is cleared at each successful start and read by
     * encodeWaveform at stop.
     */
    private val amplitudes = ArrayList<Int>()
    /**
     * Weak keys keep an entry only while the MediaVoice handed out with AudioRecordingSend is
     * still referenced; lookups go by the key's equals and hashCode.
     */
    private val recordedFiles = WeakHashMap<PublicMessage.MessageMedia.MediaVoice, File>()

    private var player: MediaPlayer? = null
    private var playingMessageId: String? = null
    private var paused = false
    var playbackListener: PlaybackListener? = null

    /**
     * Ends its own loop once recorder is null. If reading maxAmplitude throws, 0 is stored instead
     * so there is still one sample per tick.
     */
    private val recordTick = object : Runnable {
        override fun run() {
            val rec = recorder ?: return
            try {
                amplitudes.add(rec.maxAmplitude)
            } catch (e: Exception) {
                amplitudes.add(0)
            }
            AppNotificationCenter.getInstance().postNotificationName(
                AppNotificationCenter.AudioRecordingProgressChanged,
                recordingChannelId, System.currentTimeMillis() - recordingStart
            )
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Reports whole seconds and a fraction: position 4500 ms of 9000 gives 4 and 0.5. A duration
     * of 0 or less gives 0f instead of dividing. An IllegalStateException ends the loop without
     * rescheduling.
     */
    private val playTick = object : Runnable {
        override fun run() {
            val mp = player ?: return
            val id = playingMessageId ?: return
            try {
                val duration = mp.duration
                val position = mp.currentPosition
                playbackListener?.onPlaybackProgress(id, position / 1000, if (duration > 0) position.toFloat() / duration else 0f)
            } catch (e: IllegalStateException) {
                return
            }
            // While paused the tick stops rescheduling itself; resume posts it again.
            if (!paused) handler.postDelayed(this, 200)
        }
    }

    // region Recording
    /**
     * Starts recording into a new file of the voice folder. A recording already running is
     * dropped first.
     */
    fun startRecording(channelId: String?) {
        // Playback stops and any running recording is cancelled, so at most one recorder exists.
        stopPlaying()
        if (recorder != null) stopRecording(true)
        // Android 10 and later record Opus in OGG, older versions AAC in MPEG-4. stopRecording
        // picks the MIME type from the file extension chosen here.
        val opus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val file = getFile(NCPCore.getInstance()).getFile(
            FileController.FileType.VOICES,
            UUID.randomUUID().toString() + if (opus) ".ogg" else ".m4a"
        )
        // Holds the recorder for the catch block so a half-configured one is released; recorder is
        // assigned only after start succeeds.
        var created: MediaRecorder? = null
        try {
            @Suppress("DEPRECATION")
            val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ChatUiController.appContext) else MediaRecorder()
            created = rec
            // MediaRecorder needs source, then format, then encoder and settings, and the output
            // file before prepare and start; reordering these calls throws.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            if (opus) {
                rec.setOutputFormat(MediaRecorder.OutputFormat.OGG)
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            } else {
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }
            rec.setAudioSamplingRate(16000)
            rec.setAudioEncodingBitRate(32000)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
            recorder = rec
        } catch (e: Exception) {
            Log.e(TAG, "startRecording", e)
            created?.release()
            // On failure the file is deleted and AudioRecordingError is posted; the recording
            // fields keep their old values.
            file.delete()
            AppNotificationCenter.getInstance().postNotificationName(AppNotificationCenter.AudioRecordingError, channelId)
            return
        }
        // The recording state is stored only after a successful start.
        recordingFile = file
        recordingChannelId = channelId
        recordingStart = System.currentTimeMillis()
        amplitudes.clear()
        AppNotificationCenter.getInstance().postNotificationName(AppNotificationCenter.AudioRecordingStarted, channelId)
        handler.postDelayed(recordTick, 100)
    }

    /**
     * Ends the recording. Unless cancelled, a recording of at least one second is handed on with
     * AudioRecordingSend; shorter ones are dropped like cancelled ones.
     */
    fun stopRecording(cancel: Boolean) {
        // Does nothing when nothing records. Clearing recorder first makes a recordTick that is
        // already queued return at once.
        val rec = recorder ?: return
        recorder = null
        handler.removeCallbacks(recordTick)
        val file = recordingFile
        val channelId = recordingChannelId
        val duration = System.currentTimeMillis() - recordingStart
        var recorded = true
        try {
            // stop throws when no valid audio was captured, for example right after start; such a
            // file counts as not recorded.
            rec.stop()
        } catch (e: Exception) {
            recorded = false
        }
        rec.release()
        // AudioRecordingStopped is posted on every stop, whether or not the voice is sent.
        AppNotificationCenter.getInstance().postNotificationName(AppNotificationCenter.AudioRecordingStopped, channelId)
        if (file == null) return
        // A stop at 950 ms drops the file. At 2400 ms the voice is kept and its length becomes 2
        // seconds by integer division.
        if (cancel || !recorded || duration < 1000 || !file.exists()) {
            file.delete()
            return
        }
        val voice = PublicMessage.MessageMedia.MediaVoice(
            "",
            (duration / 1000).toInt(),
            file.length().toInt(),
            if (file.name.endsWith(".ogg")) "audio/ogg" else "audio/mp4",
            encodeWaveform(amplitudes)
        )
        // Lets a receiver of AudioRecordingSend find the file through getRecordedFile.
        recordedFiles[voice] = file
        AppNotificationCenter.getInstance().postNotificationName(AppNotificationCenter.AudioRecordingSend, channelId, voice)
    }

    /**
     * The file a voice handed on with AudioRecordingSend was recorded into.
     */
    fun getRecordedFile(voice: PublicMessage.MessageMedia.MediaVoice): File? = recordedFiles[voice]

    /**
     * Packs up to 100 levels of 5 bits each, low bits first, the way WaveFormUtils reads them.
     */
    private fun encodeWaveform(levels: List<Int>): String {
        if (levels.isEmpty()) return ""
        val count = minOf(levels.size, 100)
        // Floored at 1 so all-zero levels encode as zeros instead of dividing by zero.
        val max = maxOf(levels.maxOrNull() ?: 0, 1)
        // Rounds the bit count up to whole bytes: 100 levels times 5 bits is 500 bits, which needs
        // 63 bytes.
        val bytes = ByteArray((count * 5 + 7) / 8)
        for (i in 0 until count) {
            // Spreads the picks over the whole list and scales each to 0..31. With 250 samples,
            // i=40 reads levels[100], and 1600 out of a max of 3200 gives 15.
            val value = levels[i * levels.size / count] * 31 / max
            for (bit in 0 until 5) {
                if (value shr bit and 1 == 1) {
                    // Level i takes bits i*5 to i*5+4; for i=3, bit 2 lands at position 17, which
                    // is bit 1 of byte 2.
                    val position = i * 5 + bit
                    bytes[position / 8] = (bytes[position / 8].toInt() or (1 shl (position % 8))).toByte()
                }
            }
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
    // endregion

    // region Playback
    /**
     * Plays the voice or audio message from its local file. For the message already playing this
     * pauses or resumes it.
     */
    fun playMessage(message: MessageObject) {
        // Toggles only when the same message still has a live player; otherwise playback starts
        // fresh.
        if (playingMessageId == message.id && player != null) {
            if (paused) resume() else pause()
            return
        }
        stopPlaying()
        // Without a local file nothing plays, and the previous player has already been stopped.
        val path = message.localUrl ?: return
        var created: MediaPlayer? = null
        try {
            val mp = MediaPlayer()
            created = mp
            mp.setDataSource(path)
            // Completion goes through finishPlaying(true), so the listener is told ended=true and
            // the player is released.
            mp.setOnCompletionListener { finishPlaying(true) }
            mp.prepare()
            mp.start()
            player = mp
        } catch (e: Exception) {
            Log.e(TAG, "playMessage", e)
            created?.release()
            return
        }
        playingMessageId = message.id
        paused = false
        playbackListener?.onPlaybackStateChanged(message.id, true, false)
        // Posted without delay so the first progress report comes at once.
        handler.post(playTick)
    }

    fun pause() {
        val mp = player ?: return
        val id = playingMessageId ?: return
        try {
            mp.pause()
        } catch (e: IllegalStateException) {
            // If pause throws, paused stays false and no callback is made.
            return
        }
        paused = true
        playbackListener?.onPlaybackStateChanged(id, false, false)
    }

    private fun resume() {
        val mp = player ?: return
        val id = playingMessageId ?: return
        mp.start()
        paused = false
        playbackListener?.onPlaybackStateChanged(id, true, false)
        // Restarts playTick, which stopped rescheduling while paused.
        handler.post(playTick)
    }

    fun stopPlaying() {
        if (player != null) finishPlaying(false)
    }

    private fun finishPlaying(ended: Boolean) {
        // The tick is removed before release so it never reads a released player. The listener
        // then gets progress reset to 0 and a stopped state, with ended true only on completion.
        handler.removeCallbacks(playTick)
        player?.release()
        player = null
        val id = playingMessageId
        playingMessageId = null
        paused = false
        if (id != null) {
            playbackListener?.onPlaybackProgress(id, 0, 0f)
            playbackListener?.onPlaybackStateChanged(id, false, ended)
        }
    }

    fun isPlayingMessage(localMessageId: String): Boolean = playingMessageId == localMessageId

    /**
     * Not tied to a message id: it is the paused flag of whichever message is current.
     */
    fun isMessagePaused(): Boolean = paused
    // endregion

    companion object {
        private const val TAG = "AppMediaController"

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists.
         */
        @Volatile
        private var instance: AppMediaController? = null

        @JvmStatic
        fun getInstance(): AppMediaController =
            instance ?: synchronized(this) { instance ?: AppMediaController().also { instance = it } }

        /**
         * Android ignores inPurgeable since 5.0: decoded pixels are never dropped, so there is
         * nothing to pin. Returns 0, the success code.
         */
        @JvmStatic
        fun pinBitmap(bitmap: Bitmap): Int = 0
    }
}
