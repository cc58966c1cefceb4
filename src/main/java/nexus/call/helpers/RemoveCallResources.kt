/*
 * Releases a call's platform resources. It cancels the notification and its receiver, stops the
 * audio manager unless it is uninitialized, resets the audio mode to normal and stops the
 * proximity sensor.
 */
package nexus.call.helpers

import android.content.Context
import android.media.AudioManager

import nexus.call.CallManager
import nexus.call.utils.CallAudioManager
import nexus.call.utils.NotificationUtils

internal fun CallManager.removeCallResources() {
    application?.let {
        NotificationUtils.getInstance(it)
            .run {
                unregisterReceiver()
                cancelNotification()
            }
    }

    audioManager?.run {
        if (amState !== CallAudioManager.AudioManagerState.UNINITIALIZED) {
            stop()
        }
    }

    (application?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.mode = AudioManager.MODE_NORMAL
    audioManager?.proximitySensor?.stop()
}
