/*
 * Keeps one WebSocket connection to the configured URL alive using the nv-websocket-client
 * library, and reconnects after failures following a random delay. connect() or
 * checkActiveConnection() lead to wsCreate(), which builds the socket with auth headers, attaches
 * an adapter and connects asynchronously. The adapter callbacks clear the connect flags, report
 * status to the listener and call wsCreateDelayed() unless intentionalClose is set. All of this
 * shares the mutable fields webSocket, isConnecting, startConnectingTs, errorCount and
 * intentionalClose. Set the listener before connecting, or status changes and received data are
 * dropped.
 */
package nexus.core.network

import android.util.Log
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketCloseCode
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketState
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import nexus.core.NCPCore
import nexus.core.util.Logger
import okio.ByteString

/**
 * The config is a var, so a replacement takes effect on the next wsCreate() and getRandom() call.
 */
class WebSocketClient(var config: NetworkConfiguration) {

    /**
     * At most one delayed reconnect timer is pending at a time; the timer task clears this flag
     * just before calling wsCreate().
     */
    private var conDelayInProgress: Boolean = false
    /**
     * Counts connect errors since the last successful onConnected; at 10 or more, getRandom()
     * switches to a fixed 30 s delay.
     */
    private var errorCount = 0
    internal var listener: WebSocketListener? = null
    private var webSocket: WebSocket? = null
    /**
     * Wall-clock start of the current attempt, or 0 when no attempt is being timed;
     * checkActiveConnection() measures its timeout from here.
     */
    private var startConnectingTs = 0L
    private var isConnecting: Boolean = false
    /**
     * While true, close and error callbacks do not schedule a reconnect; connect() resets it to
     * false.
     */
    private var intentionalClose: Boolean = false
    private var lastPongTime: Long = 0

    private fun createWebSocket(socketURL: String): WebSocket {
        val webSocketFactory = WebSocketFactory()
        // Ten seconds, given in milliseconds.
        webSocketFactory.connectionTimeout = 10 * 1000
        Logger.log("WSClient", "created websocket: $socketURL")
        return webSocketFactory.createSocket(socketURL)
    }

    fun sendRequest(byteString: ByteString) {
        // Sends the bytes as one binary frame; it does nothing while no socket exists.
        webSocket?.sendBinary(byteString.toByteArray())
    }

    /**
     * Synchronized so two callers cannot both pass the flag check and start two timers. CONNECTING
     * is reported now, although the socket is only created after the delay.
     */
    @Synchronized
    fun wsCreateDelayed() {
        if (conDelayInProgress) {
            Log.d("WSClient", "wsCreateDelayed:conInProgress = true")
            return
        }
        conDelayInProgress = true
        listener?.socketStatusChange(WebSocketState.CONNECTING)

        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling the timer inside its own task lets the timer thread end after this
                // single run.
                timer.cancel()
                conDelayInProgress = false
                wsCreate()
            }
        }, getRandom(config))
    }

    /**
     * The listener is told CLOSED even when no socket existed. Clearing webSocket makes later
     * callbacks from the old socket fail their identity checks, so they are ignored.
     */
    fun close(code: Int, log: String? = null, intentionalClose: Boolean = false) {
        Logger.log("WSClient", "close: $code, intentionalClose: $intentionalClose")
        this.intentionalClose = intentionalClose
        isConnecting = false
        try {
            webSocket?.disconnect(WebSocketCloseCode.NORMAL, log)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener?.socketStatusChange(WebSocketState.CLOSED)
        webSocket = null
        startConnectingTs = 0L
    }

    fun checkActiveConnection() {
        if (isConnecting) {
            // Example: an attempt started 12,000 ms ago exceeds 10,000, so it is closed as
            // intentional (no reconnect from callbacks), then the flag is reset and exactly one
            // delayed reconnect is scheduled.
            if (startConnectingTs > 0 && System.currentTimeMillis() - startConnectingTs > 10 * 1000) {
                close(111, "checkActiveConnection, timeout ${System.currentTimeMillis() - startConnectingTs}", true)
                intentionalClose = false
                wsCreateDelayed()
            }
            return
        }
        // A missing socket (null state) also triggers a reconnect; CREATED, CONNECTING and OPEN
        // sockets are left alone.
        if (webSocket?.state == null || webSocket?.state == WebSocketState.CLOSING || webSocket?.state == WebSocketState.CLOSED) {
            wsCreateDelayed()
        }
    }

    /**
     * Returns the delay in ms from config values in seconds. Example: min 2, max 5 gives
     * Math.random()*4 truncated to 0..3, so 2..5 s, returned as 2000..5000 ms. After 10 errors it
     * returns 30,000 ms.
     */
    private fun getRandom(netConfig: NetworkConfiguration): Long {
        // min in seconds
        var min: Long = netConfig.generalReconnectMin.toLong()
        // max in seconds
        val max: Long = netConfig.generalReconnectMax.toLong()
        if (errorCount < 10) {
            min += (Math.random() * (max - min + 1)).toLong()
            min *= 1000
        } else {
            min = (30 * 1000).toLong()
        }
        return min
    }

    /**
     * Clears a previous intentional close so that failures on this attempt reconnect again.
     */
    fun connect() {
        intentionalClose = false
        wsCreate()
    }

    /**
     * The guards run in order: already open, no network (reported as CLOSED), attempt already
     * running, no auth token (returns silently). Only then is isConnecting set, before the socket
     * exists, so a second caller sees it.
     */
    private fun wsCreate() {
        if (webSocket?.state == WebSocketState.OPEN) {
            Logger.log("WSClient", "socket connected. Must be disconnected first")
            return
        }
        if (listener?.isNetworkConnected() == false) {
            Logger.log("WSClient", "internet not connected")
            isConnecting = false
            listener?.socketStatusChange(WebSocketState.CLOSED)
            return
        }
        if (webSocket?.state == WebSocketState.CREATED || webSocket?.state == WebSocketState.CONNECTING || isConnecting) {
            Logger.log("WSClient", "socket connecting. Wait connect")
            return
        }
        val authToken = config.authToken
        if (authToken == null) {
            Logger.log("WSClient", "socket authToken not found")
            return
        }
        isConnecting = true
        startConnectingTs = System.currentTimeMillis()
        listener?.socketStatusChange(WebSocketState.CONNECTING)
        Logger.log("WSClient", "socket try connecting")
        try {
            webSocket = createWebSocket(config.socketUrl)
            // Headers must be added before connectAsynchronously() because they go into the
            // opening handshake. The API key comes from the core's default network config, not
            // from this client's config.
            webSocket?.addHeader("X-Api-Key", NCPCore.getInstance().network.defaultConfig.apiKey)
            webSocket?.addHeader("Authorization", "Bearer $authToken")
            // The library sends a ping every 25 s while the socket is open; each pong updates
            // lastPongTime.
            webSocket?.pingInterval = 25 * 1000L
            webSocket?.addListener(object : WebSocketAdapter() {
                override fun onConnected(
                    websocket: WebSocket,
                    headers: Map<String, List<String>>
                ) {
                    Logger.log("WSClient", "onConnected: Websockets service connected")
                    // A socket that close() has already replaced reports nothing for the current one.
                    if (websocket !== this@WebSocketClient.webSocket) return
                    isConnecting = false
                    // A successful connect returns getRandom() to the random range.
                    errorCount = 0
                    listener?.socketStatusChange(WebSocketState.OPEN)
                    startConnectingTs = 0L
                }

                override fun onConnectError(
                    websocket: WebSocket,
                    exception: WebSocketException
                ) {
                    Logger.log("WSClient", exception)
                    // A socket that close() has already replaced reports nothing for the current one.
                    if (websocket !== this@WebSocketClient.webSocket) return
                    // Moves toward the 10-error threshold in getRandom().
                    errorCount++
                    isConnecting = false
                    this@WebSocketClient.webSocket = null
                    listener?.socketStatusChange(WebSocketState.CLOSED)
                    if (!intentionalClose) {
                        wsCreateDelayed()
                    }
                    startConnectingTs = 0L
                }

                override fun onDisconnected(
                    websocket: WebSocket,
                    serverCloseFrame: WebSocketFrame?,
                    clientCloseFrame: WebSocketFrame?,
                    closedByServer: Boolean
                ) {
                    Logger.log(
                        "WSClient",
                        "onDisconnected: closedByServer = $closedByServer, reason: ${serverCloseFrame?.closeReason}"
                    )
                    // A socket that close() has already replaced reports nothing for the current one.
                    if (websocket !== this@WebSocketClient.webSocket) return
                    isConnecting = false
                    listener?.socketStatusChange(WebSocketState.CLOSED)
                    this@WebSocketClient.webSocket = null
                    if (!intentionalClose) {
                        wsCreateDelayed()
                    }
                    startConnectingTs = 0L
                }

                override fun onBinaryMessage(websocket: WebSocket, binary: ByteArray) {
                    // Binary frames are decoded as UTF-8 and passed on as text.
                    val message = binary.toString(Charsets.UTF_8)
                    listener?.socketReceivedData(message)
                }

                override fun onStateChanged(websocket: WebSocket, newState: WebSocketState) {
                    super.onStateChanged(websocket, newState)
                    Logger.log("WSClient", "onStateChanged: ${newState.name}")
                    // A socket that close() has already replaced reports nothing for the current one.
                    if (websocket !== this@WebSocketClient.webSocket) return
                    // When onDisconnected and this CLOSED transition both fire for one socket,
                    // whichever runs first nulls webSocket. The other then fails the identity
                    // check, so only one reconnect is scheduled.
                    if (newState == WebSocketState.CLOSED) {
                        isConnecting = false
                        listener?.socketStatusChange(WebSocketState.CLOSED)
                        webSocket = null
                        if (!intentionalClose) {
                            wsCreateDelayed()
                        }
                        startConnectingTs = 0L
                    }
                }

                override fun onPongFrame(websocket: WebSocket, frame: WebSocketFrame) {
                    super.onPongFrame(websocket, frame)
                    lastPongTime = System.currentTimeMillis()
                }

                override fun onFrameSent(websocket: WebSocket, frame: WebSocketFrame) {
                    super.onFrameSent(websocket, frame)
                    if (frame.isPingFrame && lastPongTime > 0) {
                        val now = System.currentTimeMillis()
                        val timeSinceLastPong = now - lastPongTime
                    }
                }

                override fun onError(websocket: WebSocket, cause: WebSocketException) {
                    super.onError(websocket, cause)
                    // A socket that close() has already replaced reports nothing for the current one.
                    if (websocket !== this@WebSocketClient.webSocket) return
                    isConnecting = false
                    startConnectingTs = 0L
                    Logger.log("WSClient:onError", cause)
                    // Disconnects the failing socket before dropping the reference, so the
                    // library's later callbacks for it fail the identity check.
                    webSocket?.disconnect("OnErrorClose")
                    webSocket = null
                    listener?.socketStatusChange(WebSocketState.CLOSED)
                    if (!intentionalClose) {
                        wsCreateDelayed()
                    }
                }

                override fun onUnexpectedError(websocket: WebSocket, cause: WebSocketException) {
                    super.onUnexpectedError(websocket, cause)
                    // Clears only the connect flags, with no identity check, status change or
                    // reconnect, so the current attempt stays reported as it was.
                    isConnecting = false
                    startConnectingTs = 0L
                    Logger.log("WSClient:onUnexpectedError", cause)
                }

                override fun handleCallbackError(websocket: WebSocket, cause: Throwable) {
                    super.handleCallbackError(websocket, cause)
                    // Same handling as onUnexpectedError, for exceptions thrown inside these
                    // callbacks.
                    isConnecting = false
                    startConnectingTs = 0L
                    Logger.log("WSClient:handleCallbackError", cause)
                }
            })
            webSocket?.connectAsynchronously()
        } catch (e: Exception) {
            Logger.log("WSClient", e)
            listener?.socketStatusChange(WebSocketState.CLOSED)
        }
    }

    /**
     * The host implements this. isNetworkConnected() is checked before each attempt,
     * socketReceivedData() receives decoded binary messages, and socketStatusChange() receives
     * only CONNECTING, OPEN or CLOSED from this class.
     */
    interface WebSocketListener {
        fun isNetworkConnected(): Boolean
        @Throws(IOException::class)
        fun socketReceivedData(data: String?)
        fun socketStatusChange(socketState: WebSocketState)
    }
}
