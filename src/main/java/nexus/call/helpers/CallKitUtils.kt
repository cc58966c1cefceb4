package nexus.call.helpers

import android.telecom.DisconnectCause
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.getCallKit
import nexus.call.utils.getList
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger

// Suspending call-state callbacks that only log the reported state.
val onIsCallAnswered: suspend (type: Int) -> Unit = {
    Log.e("CallManager", "onIsCallAnswered: $it")
}
val onIsCallDisconnected: suspend (cause: DisconnectCause) -> Unit = {
    Log.e("CallManager", "onIsCallDisconnected: $it")
}
val onIsCallActive: suspend () -> Unit = {
    Log.e("CallManager", "onIsCallActive: ")
}
val onIsCallInactive: suspend () -> Unit = {
    Log.e("CallManager", "onIsCallInactive: ")
}

suspend fun CallManager.createCallTask(nexusCall: NexusCall, call: PublicCall): NexusCall {
    val delegate = PeerDelegate(this, nexusCall.id)
    val callModel = fillCallModel(nexusCall, call, config, pcFactory, delegate)

    startCall(callModel)
    callReceived(callModel, call)
    addCall(callModel.id, callModel)
    activeCallIds[call.id] = call.id
    return callModel
}

fun CallManager.sendUiUpdates() {
    try {
        // Listeners receive a copied list, not the live collection.
        getCallKit(core).callUpdates.accept(ArrayList(calls.getList()))
    } catch (ex: NegativeArraySizeException) {
        Logger.log("sendUpdates", ex)
    }
}

fun CallManager.lookupCall(callId: String): NexusCall? {
    try {
        calls.getList().forEach { call ->
            if (call.id == callId || call.serverId == callId)
                return call
        }
    } catch (ex: Exception) {
        Logger.log(TAG, "lookupCall: $ex")
    }
    return null
}

fun CallManager.remove(call: NexusCall) {
    // Cleanup runs on an IO coroutine, so this returns before the call is torn down.
    CoroutineScope(Dispatchers.IO).launch {
        Log.e(TAG, "remove: start")
        stopCamera(call)
        stopPlayingSounds()
        call.statTimer?.cancel()
        call.pingTimer?.cancel()
        call.ringingTimeout?.cancel()
        call.peerConnection.close()
        call.localRender?.setTarget(null)
        call.state = CallState.ended
        activeCallIds.remove(call.id)
        capturer?.stopCapture()
        capturer?.dispose()
        capturer = null
        // The map's remove returns non-null only while the call is still registered, so stats,
        // rating and the UI update go out once even if remove runs twice for one call.
        if (calls.remove(call.id) != null) {
            sendStats(call)
            rateCall(call)
            sendUiUpdates()
        }
        if (calls.isEmpty())
            // The empty-calls listener is always notified on the main thread.
            withContext(Dispatchers.Main) {
                observerListener?.callsEmpty(this@remove)
            }
    }
}
