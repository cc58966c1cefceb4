// Stand-in for the app's backend, for tests and the start: its transport. One loopback port serves the websocket
// (/v1/wss: binary UTF-8 JSON frames, requests answered by id, pushes), the HTTP API (POST /v1/api, one URL for
// every method), the file CDN (/v1/cdn/file/, see Files.kt) and the wallpaper library's pictures (/uc, Files.kt).
package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class Router(private val server: StubServer) : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        return try {
            when {
                path == "/v1/wss" && request.getHeader("Upgrade").equals("websocket", true) ->
                    MockResponse().withWebSocketUpgrade(Socket(server, request))
                path == "/v1/api" && request.method == "POST" -> api(request)
                path.startsWith("/v1/cdn/file") -> server.files(request, path.removePrefix("/v1/cdn/file").trim('/'))
                path == "/uc" && request.method == "GET" -> server.wallpaper(request)
                else -> MockResponse().setResponseCode(404)
            }
        } catch (e: Exception) {
            server.log("$path failed: $e")
            MockResponse().setResponseCode(500)
        }
    }

    private fun api(request: RecordedRequest): MockResponse {
        val req = try {
            JsonParser.parseString(request.body.readUtf8()).asJsonObject
        } catch (e: Exception) {
            return MockResponse().setResponseCode(400)
        }
        var out = ""
        // Only presence is checked, so any non-blank X-Api-Key passes here; a real backend that
        // answers "The provided API key was not found" looks the key up and can refuse one it does
        // not know.
        if (request.getHeader("X-Api-Key").isNullOrBlank()) {
            out = obj("method" to req.s("method"), "id" to req.s("id"), "version" to 1.0,
                "result" to null, "error" to errorJson(Err.API_KEY, "The provided API key was not found")).toString()
        } else {
            val session = server.bearer(request.getHeader("Authorization"))
            server.answer(req, session, { request.getHeader(it) }) { out = it }
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(out)
    }
}

/** The session a bearer token belongs to, if it is still live. */
fun StubServer.bearer(authorization: String?): Session? = synchronized(lock) {
    val token = authorization?.removePrefix("Bearer")?.trim() ?: return null
    sessions.values.firstOrNull { it.token == token }
}

/** One websocket connection; it belongs to the session its bearer token names. */
private class Socket(private val server: StubServer, private val upgrade: RecordedRequest) : WebSocketListener() {
    private val session = server.bearer(upgrade.getHeader("Authorization"))

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(server.lock) {
        when {
            // As in api, any non-blank X-Api-Key is let through, without looking the key up.
            upgrade.getHeader("X-Api-Key").isNullOrBlank() -> {
                server.send(webSocket, notification("apikey.unauthorized", JsonObject()))
                webSocket.close(1008, "api key")
            }
            session == null || server.sessions[session.id] !== session -> {
                server.send(webSocket, notification("session.unauthorized",
                    errorJson(Err.UNAUTHORIZED, "Session not found or expired")))
                webSocket.close(1008, "unauthorized")
            }
            else -> server.connected(session, webSocket)
        }
        Unit
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

    override fun onMessage(webSocket: WebSocket, text: String) {
        val req = try {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            null
        } ?: return
        server.answer(req, session, { upgrade.getHeader(it) }) { server.send(webSocket, it) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        gone(webSocket)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

    private fun gone(webSocket: WebSocket) {
        session?.let { server.disconnected(it, webSocket) }
    }
}
