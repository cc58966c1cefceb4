/*
 * Holds shared chat constants: two emoji sets, the account website URL, and builders for the GIF
 * search and venue search request URLs. Both search bases are recomputed on every read from the
 * jalrelin.server system property, so setting it at runtime redirects later requests.
 */
package nexus.chatui

import android.text.TextUtils
import java.net.URLEncoder
import java.util.Locale
import nexus.core.NCPCore
import nexus.core.util.FieldKey

object ChatConstants {
    @JvmStatic
    val emojies = arrayOf(
        "\u2764\uFE0F",
        "\uD83D\uDC4D",
        "\uD83D\uDE06",
        "\uD83D\uDE22",
        "\uD83D\uDE20" // angry
    )

    @JvmStatic
    val gifEmojies = arrayOf(
        "\uD83D\uDC4D",
        "\uD83D\uDE18",
        "\uD83D\uDE0D",
        "\uD83D\uDE21",
        "\uD83E\uDD73",
        "\uD83D\uDE02",
        "\uD83D\uDE2e",
        "\uD83D\uDE44",
        "\uD83D\uDE0E",
        "\uD83D\uDC4e",
    )

    /**
     * Returns an empty string when no account is current or its config has no website URL.
     */
    @JvmStatic
    fun getSiteUrl(): String =
        NCPCore.instance.currentAccount?.config?.appWebsiteUrl ?: ""

    /** The JVM property jalrelin.server, when set, points the GIF search at that server's /tenor/v1/. */
    private val TENOR_URL get() = System.getProperty("jalrelin.server")?.plus("/tenor/v1/") ?: "https://api.tenor.com/v1/"
    private const val TENOR_KEY = "YOUR_TENOR_API_KEY"

    @JvmStatic
    fun getGifUrl(search: String?, next: String?): String {
        // Falls back to medium when no account is current or it has no stored gifContent
        // preference.
        val gifContentType = NCPCore.instance.currentAccount?.getStringPref(FieldKey.gifContent, GifContentType.MEDIUM) ?: GifContentType.MEDIUM
        // Example: search "cat", next "abc" and medium give base +
        // "search?q=cat&contentfilter=medium&key=…&media_filter=basic&limit=24&pos=abc". An empty
        // or null search uses trending instead, and an empty or null next drops pos.
        return String.format(
            Locale.US,
            "%s%s&contentfilter=%s&key=%s&media_filter=basic&limit=%d%s",
            TENOR_URL,
            if (TextUtils.isEmpty(search)) "trending?" else "search?q=${URLEncoder.encode(search.orEmpty(), "UTF-8")}",
            gifContentType,
            TENOR_KEY,
            24,
            if (TextUtils.isEmpty(next)) "" else "&pos=$next"
        )
    }

    /** The JVM property jalrelin.server, when set, points the places search at that server's /foursquare/v2/. */
    val FOURSQUARE_URL get() = System.getProperty("jalrelin.server")?.plus("/foursquare/v2/") ?: "https://api.foursquare.com/v2/"
    /**
     * A format template whose four %s slots take version, client id, client secret and ll, in that
     * order.
     */
    val FOURSQUARE_API get() =
        "${FOURSQUARE_URL}venues/search/?v=%s&locale=en&limit=25&client_id=%s&client_secret=%s&ll=%s"
    var FOURSQUARE_API_VERSION = "20180323"
    var FOURSQUARE_CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID"
    var FOURSQUARE_CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET"

}
