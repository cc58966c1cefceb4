package nexus.appui.utils

import android.content.Context
import java.util.Locale
import java.util.MissingResourceException

/**
 * One entry of R.array.CountryCodes: code is the ISO 3166 alpha-2 code and numberCode the dialing
 * code. The name (in the default locale) and the flag emoji are derived from code.
 */
class Country {
    var code: String = ""
    var numberCode: String = ""

    val name: String
        get() = Locale("", code).displayCountry

    val flag: String
        get() = getFlag(code)

    /**
     * The three-letter code, or the two-letter one when the locale data has none.
     */
    fun getISO3Country(): String {
        return try {
            Locale("", code).isO3Country
        } catch (e: MissingResourceException) {
            code
        }
    }

    companion object {
        @JvmStatic
        fun getCountryByCode(context: Context, iso: String?): Country? {
            if (iso == null) return null
            return ViewUtils.getAllCountries(context).firstOrNull { it.code.equals(iso, ignoreCase = true) }
        }

        /**
         * Two regional indicator symbols, e.g. "TJ" gives the Tajik flag. Anything but two letters
         * gives an empty string.
         */
        @JvmStatic
        fun getFlag(iso: String?): String {
            val code = iso?.uppercase(Locale.ROOT) ?: return ""
            if (code.length != 2 || !code.all { it in 'A'..'Z' }) return ""
            val sb = StringBuilder()
            for (c in code) sb.appendCodePoint(0x1F1E6 + (c - 'A'))
            return sb.toString()
        }
    }
}
