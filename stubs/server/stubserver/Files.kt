// Stand-in for the app's backend, for tests and the start: the file CDN. Upload: multipart POST /v1/cdn/file/
// (part "file") -> {success, filename (the file id), url, message}. Download: GET /v1/cdn/file/<id> for the
// original, <id>/small|/thumbnail|/medium|/large for a scaled image. Both need the bearer token of a live session.
// The wallpaper library: GET /uc?export=view|download&id=<id> -> a picture drawn from the id (a thumbnail for view).
package stubserver

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

private val SIZES = mapOf("small" to 160, "thumbnail" to 160, "medium" to 640, "large" to 1280)

fun StubServer.files(request: RecordedRequest, rest: String): MockResponse {
    val session = bearer(request.getHeader("Authorization"))
        ?: return MockResponse().setResponseCode(401)
    return when (request.method) {
        "POST" -> if (rest.isEmpty()) upload(request, session) else MockResponse().setResponseCode(404)
        "GET" -> download(rest.substringBefore('/'), rest.substringAfter('/', "").ifEmpty { null })
        else -> MockResponse().setResponseCode(405)
    }
}

private fun StubServer.upload(request: RecordedRequest, session: Session): MockResponse {
    fun answer(code: Int, vararg body: Pair<String, Any?>) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(obj(*body).toString())
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: return answer(400, "success" to false, "filename" to "", "message" to "multipart body needed")
    MultipartReader(request.body, boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers.values("Content-Disposition").joinToString("; ")
            val name = Regex("(?<![a-z])name=\"?([^\";]+)").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("filename=\"?([^\";]+)").find(disposition)?.groupValues?.get(1)
            if (name != "file" && fileName == null) continue
            val f = StoredFile(UUID.randomUUID().toString(), fileName ?: "file",
                part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray(), session.accountId)
            synchronized(lock) { files[f.id] = f }
            log("file ${f.id} stored (${f.name}, ${f.mime}, ${f.bytes.size} bytes)")
            return answer(200, "success" to true, "filename" to f.id, "url" to fileUrl + f.id)
        }
    }
    return answer(400, "success" to false, "filename" to "", "message" to "no file part")
}

private fun StubServer.download(id: String, variant: String?): MockResponse {
    val f = synchronized(lock) { files[id] } ?: return MockResponse().setResponseCode(404)
    if (variant != null && variant !in SIZES) return MockResponse().setResponseCode(404)
    val scaled = variant?.let { scale(f, SIZES.getValue(it)) }
    if (variant == "thumbnail" && scaled == null) return MockResponse().setResponseCode(404)
    val (bytes, mime) = scaled ?: (f.bytes to f.mime)
    return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
}

/** The image scaled down to fit max pixels (unchanged when already smaller); null when it is no image. */
private fun scale(f: StoredFile, max: Int): Pair<ByteArray, String>? {
    val image = try {
        ImageIO.read(ByteArrayInputStream(f.bytes))
    } catch (e: Exception) {
        null
    } ?: return null
    val ratio = minOf(1.0, max.toDouble() / maxOf(image.width, image.height))
    val png = f.mime.endsWith("png")
    val out = BufferedImage(maxOf(1, (image.width * ratio).toInt()), maxOf(1, (image.height * ratio).toInt()),
        if (png) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.drawImage(image, 0, 0, out.width, out.height, null)
    g.dispose()
    val bytes = ByteArrayOutputStream().also { ImageIO.write(out, if (png) "png" else "jpg", it) }.toByteArray()
    return bytes to if (png) "image/png" else "image/jpeg"
}

/** A wallpaper of the library: one colour drawn from its id, small for a view, screen-sized for a download. */
fun StubServer.wallpaper(request: RecordedRequest): MockResponse {
    val id = request.requestUrl?.queryParameter("id")?.takeIf { it.isNotEmpty() } ?: return MockResponse().setResponseCode(404)
    val (w, h) = if (request.requestUrl?.queryParameter("export") == "download") 360 to 640 else 120 to 160
    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = java.awt.Color(id.hashCode() and 0xFFFFFF)
    g.fillRect(0, 0, w, h)
    g.dispose()
    val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    log("wallpaper $id sent (${bytes.size} bytes)")
    return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
}
