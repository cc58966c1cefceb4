// Stand-in for androidx.core:core-telecom (not served here). The platform's telecom service is the host's device:
// this keeps the app's registration and its calls, runs each call's setup block, and hands the system's answers
// (answer, disconnect, active, inactive) to the callbacks the app gave for that call.
package androidx.core.telecom

import android.content.Context
import android.telecom.DisconnectCause

class CallsManager(private val context: Context) {
    var capabilities = 0
        private set
    val calls = ArrayList<Call>()

    class Call(
        val attributes: CallAttributesCompat,
        val onAnswer: suspend (Int) -> Unit,
        val onDisconnect: suspend (DisconnectCause) -> Unit,
        val onSetActive: suspend () -> Unit,
        val onSetInactive: suspend () -> Unit
    )

    fun registerAppWithTelecom(capabilities: Int) {
        this.capabilities = capabilities
    }

    suspend fun addCall(
        callAttributes: CallAttributesCompat,
        onAnswer: suspend (Int) -> Unit,
        onDisconnect: suspend (DisconnectCause) -> Unit,
        onSetActive: suspend () -> Unit,
        onSetInactive: suspend () -> Unit,
        block: Call.() -> Unit
    ) {
        check(capabilities != 0) { "registerAppWithTelecom was not called" }
        val call = Call(callAttributes, onAnswer, onDisconnect, onSetActive, onSetInactive)
        calls.add(call)
        call.block()
    }

    companion object {
        const val CAPABILITY_BASELINE = 1
        const val CAPABILITY_SUPPORTS_VIDEO_CALLING = 1 shl 1
        const val CAPABILITY_SUPPORTS_CALL_STREAMING = 1 shl 2
    }
}
