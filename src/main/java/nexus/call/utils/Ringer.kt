/*
 * Plays call audio: a looping ringtone and vibration for incoming calls through MediaPlayer, and
 * short tones through a one-stream SoundPool loaded at construction. ringIncoming configures the
 * audio manager, player and vibrator, and stop undoes all of it. Tones start through playSound,
 * which releases the pool after a timer, or playSoundWithoutTimer, whose looping stream stopSound
 * ends.
 */
package nexus.call.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nexus.call.R

class Ringer(private val context: Context, ringtoneUrl: String?) {
    private var mMediaPlayer: MediaPlayer? = null
    private var mVibrator: Vibrator? = null
    private var mAudioManager: AudioManager? = null

    var defaultRingtoneUri: Uri

    @JvmField
    var soundPool: SoundPool? = null
    var beepId = 0
    var spConnectingId = 0
    var spFailedID = 0
    var spBusyId = 0
    var spPlayID = 0
    var playingSound = false

    private val isPlaying: Boolean
        get() = mMediaPlayer?.isPlaying ?: false

    @Synchronized
    fun stopSoundPool() {
        // Leaves the pool alone once playSound has run, since playSound releases it itself after
        // its timer.
        if (!playingSound) {
            soundPool?.let {
                it.release()
            }
        }
    }

    @Synchronized
    fun stopSound() {
        // spPlayID stays 0 until playSoundWithoutTimer stores the stream ID that SoundPool.play
        // returns.
        if (spPlayID != 0) {
            soundPool?.let {
                it.stop(spPlayID)
            }
        }
    }

    @Synchronized
    fun playSound(soundId: Int, loop: Int, timer: Long) {
        // loop is SoundPool's repeat count (0 plays once, -1 forever); after timer ms the whole
        // pool is released on the main thread, which ends the sound.
        playingSound = true
        soundPool!!.play(soundId, 1f, 1f, 0, loop, 1f)
        CoroutineScope(Dispatchers.Main).launch {
            delay(timer)
            soundPool?.release()
        }
    }

    @Synchronized
    fun playSoundWithoutTimer(soundId: Int) {
        spPlayID = soundPool!!.play(soundId, 1f, 1f, 0, -1, 1f)
    }

    init {
        defaultRingtoneUri = if (ringtoneUrl != null) {
            Uri.parse(ringtoneUrl)
        } else {
            Settings.System.DEFAULT_RINGTONE_URI
        }
        mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        soundPool = SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0)
        // The pool plays one stream at a time on the voice-call stream; load returns the sound IDs
        // that the play methods take.
        beepId = soundPool?.load(context, R.raw.ringback, 1) ?: 0
        spConnectingId = soundPool!!.load(context, R.raw.connecting, 1)
        spFailedID = soundPool!!.load(context, R.raw.failed, 1)
        spBusyId = soundPool!!.load(context, R.raw.busy, 1)
    }

    @Synchronized
    fun ringIncoming(callVibrate: Boolean) {
        // A ringtone player already present, playing or still preparing, is stopped before a new player replaces it.
        if (mMediaPlayer != null) {
            stop()
            mMediaPlayer = null
        }

        // Without an audio service nothing rings or vibrates.
        val mAudioManager = mAudioManager ?: return
        val ringerMode = mAudioManager.ringerMode

        // Normal mode rings and vibrates only if callVibrate; vibrate mode vibrates regardless;
        // any other mode, such as silent, does nothing.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                this.mAudioManager?.requestAudioFocus(
                    null,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
                this.mAudioManager?.mode = AudioManager.MODE_RINGTONE
                this.mAudioManager?.isSpeakerphoneOn = true
                mMediaPlayer = MediaPlayer()
                mMediaPlayer?.isLooping = true
                // Playback begins only when prepareAsync completes, so this method returns before
                // the ringtone is heard.
                mMediaPlayer?.setOnPreparedListener {
                    mMediaPlayer?.start()
                }
                mMediaPlayer?.setDataSource(context, defaultRingtoneUri)
                mMediaPlayer?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .build()
                )
                mMediaPlayer?.prepareAsync()
            } catch (e: IllegalStateException) {
                // A failed setup drops the player so stop and finalize skip it; the vibration
                // below still runs.
                e.printStackTrace()
                mMediaPlayer?.release()
                mMediaPlayer = null
            } catch (e: Exception) {
                e.printStackTrace()
                mMediaPlayer?.release()
                mMediaPlayer = null
            }
            if (callVibrate) {
                mVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                val pattern = longArrayOf(0, 400, 200, 400, 1000)
                // Pattern: wait 0, buzz 400 ms, pause 200, buzz 400, pause 1000; repeat index 0
                // loops it until stop cancels.
                mVibrator?.vibrate(pattern, 0)
            }
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            mVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            val pattern = longArrayOf(0, 400, 200, 400, 1000)
            mVibrator?.vibrate(pattern, 0)
        }
    }

    @Synchronized
    fun stop() {
        // Undoes ringIncoming's audio changes; each step is null-checked, so it can run when
        // nothing is ringing.
        mAudioManager?.isSpeakerphoneOn = false
        mAudioManager?.mode = AudioManager.MODE_NORMAL
        mAudioManager?.abandonAudioFocus(null)
        mMediaPlayer?.reset()
        mMediaPlayer?.release()
        mMediaPlayer = null
        mVibrator?.cancel()
        mVibrator = null
    }

    /**
     * Runs at garbage collection when stop was never called; it does not restore the audio mode or
     * focus.
     */
    protected fun finalize() {
        if (mMediaPlayer != null) mMediaPlayer!!.release()
        if (mVibrator != null) mVibrator!!.cancel()
    }
}
