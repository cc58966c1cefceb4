package nexus.call.helpers

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.DisconnectCause
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import androidx.core.app.ActivityCompat
import androidx.core.telecom.CallAttributesCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.AppUIController
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.ui.CallService
import nexus.call.utils.CallUtils
import nexus.call.utils.NotificationUtils
import nexus.core.NCPCore
import nexus.core.util.Logger
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

// Telecom call-kit glue: creating the audio device module, opening the call view,
// pushing a call to the system, and sending DTMF tones.
val onIsCallAnswered: suspend (Int) -> Unit = {
    try {
        Logger.log("TelecomManager14: onAnswer", "true")
    } catch (e: Exception) {
        Logger.recordException(e)
    }
}

val onIsCallDisconnected: suspend (DisconnectCause) -> Unit = { cause ->
    try {
        Logger.log("TelecomManager14: onSetInactive", "true")
    } catch (e: Exception) {
        Logger.recordException(e)
    }
}


val onIsCallActive: suspend () -> Unit = {
    try {
        Logger.log("TelecomManager14: onActive", "true")
    } catch (e: Exception) {
        Logger.recordException(e)
    }
}

val onIsCallInactive: suspend () -> Unit = {
    try {
        Logger.log("TelecomManager14: onSetInactive", "true")
    } catch (e: Exception) {
        Logger.recordException(e)
    }
}


fun CallManager.createJavaAudioDevice(context: Context): AudioDeviceModule {


    if (parameters.useOpenSLES) {
    } else {
        Logger.log(TAG,"External OpenSLES ADM not implemented yet.")
    }
    // Set audio record error callbacks.
    val audioRecordErrorCallback = object : JavaAudioDeviceModule.AudioRecordErrorCallback {
        override fun onWebRtcAudioRecordInitError(errorMessage: String) {
            Logger.log(TAG,"onWebRtcAudioRecordInitError: $errorMessage")
        }

        override fun onWebRtcAudioRecordStartError(
            errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode, errorMessage: String
        ) {
            Logger.log(TAG,"onWebRtcAudioRecordStartError: $errorCode. $errorMessage")
        }

        override fun onWebRtcAudioRecordError(errorMessage: String) {
            Logger.log(TAG,"onWebRtcAudioRecordError: $errorMessage")
        }
    }

    val audioTrackErrorCallback = object : JavaAudioDeviceModule.AudioTrackErrorCallback {
        override fun onWebRtcAudioTrackInitError(errorMessage: String) {
            Logger.log(TAG, "onWebRtcAudioTrackInitError: $errorMessage")
        }

        override fun onWebRtcAudioTrackStartError(
            errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode, errorMessage: String
        ) {
            Logger.log(TAG,"onWebRtcAudioTrackStartError: $errorCode. $errorMessage")
        }

        override fun onWebRtcAudioTrackError(errorMessage: String) {
            Logger.log(TAG,"onWebRtcAudioTrackError: $errorMessage")
        }
    }

    // Hardware echo cancellation and noise suppression stay on unless the matching disable flag is
    // set.
    val module = JavaAudioDeviceModule.builder(context).setUseHardwareAcousticEchoCanceler(!parameters.disableBuiltInAEC)
        .setUseHardwareNoiseSuppressor(!parameters.disableBuiltInNS)
        .setAudioRecordErrorCallback(audioRecordErrorCallback)
        .setAudioTrackErrorCallback(audioTrackErrorCallback)
        .createAudioDeviceModule()

    return module
}


fun CallManager.openCallView(call: NexusCall) {
    val app=AppUIController.getApplication()
    if (app != null) {
        // Launched on Main so the CallService start and the Telecom push both run on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            // The Telecom path needs all four conditions: app in background, incoming call, API 33
            // or higher, and a non-null telecom. Any other case opens CallService directly.
            if (CallUtils.appInBackground(app) && call.incoming &&Build.VERSION.SDK_INT >=Build.VERSION_CODES.TIRAMISU && telecom!=null){
                Log.e(TAG, "openCallView:push 14 " )
                pushCall14(call)
            }else{
                Log.e(TAG, "openCallView:push 13 " )
                CallService.getInstance(app,call.id,call.incoming)
            }
        }
    }
}
private suspend fun CallManager.pushCall14(call: NexusCall){
    // Every failure here, including a missing application, is only logged. The caller gets no
    // error and CallService is not started as a fallback.
    try {
        if (application==null) throw Exception("Application not found in Call lib")
        val context=application as Application
        // This picks the first participant whose account id differs from the current one. A
        // participant with no account also matches, which leaves the title as "User" and the
        // avatar null.
        val account=call.participants.firstOrNull { it.account?.accountId != NCPCore.getInstance().currentAccount?.accountId }
        val title =  account?.account?.displayName ?: "User"
        val avatar =  account?.account?.displayAvatar
        val att = CallAttributesCompat(
            displayName = title,
            address =  Uri.fromParts("CallScheme", "", ""),
            CallAttributesCompat.DIRECTION_INCOMING,
            if (call.type.isVideo) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            14
        )
        telecom?.addCall(att, onIsCallAnswered, onIsCallDisconnected, onIsCallActive, onIsCallInactive) {
            val notification = NotificationUtils.getInstance(context).getCallNotification(call,title, avatar, true)
            // Check notification permission first
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // We have permission, show the notification
                NotificationUtils.getInstance(context).notificationManager.notify(5555, notification)
            } else {
                // Handle the case where permission isn't granted
                Logger.log(TAG,"pushCall: Notification permission not granted")
            }
        }
    }catch (e: Exception){
        Logger.log(TAG,"pushCall: $e")
    }
}


fun CallManager.sendDTMF(callId: String, dtmf: String? , txt:String?) {
    // An unknown callId is silently ignored. The tone is sent asynchronously on scope, after this
    // function has returned.
    lookupCall(callId)?.let{
        scope.launch { it.info(dtmf, txt) }
    }
}

private fun CallManager.getSizeOfVideo(isFrontCamera: Boolean): Size {
    return if (isFrontCamera)
        Size(640, 480)
    else
        Size(640, 480)
}


fun CallManager.onMediaButtonEvent(event: KeyEvent){
    Log.e("TAG", "onMediaButtonEvent: $event")

}
