/*
 * Formats phone numbers with libphonenumber and returns the input unchanged whenever parsing or
 * validation fails. It also builds display names and initials from optional first and last names.
 * Parsing regions come from the current account's country preference, with a fixed fallback.
 * getNumberToDisplay first tries an explicit code, then a region guessed from the number's leading
 * digits.
 */
package nexus.core.extentions

import android.text.TextUtils
import android.util.Log

import com.google.i18n.phonenumbers.PhoneNumberUtil

import nexus.core.NCPCore
import nexus.core.util.FieldKey

/**
 * A single shared PhoneNumberUtil, created on first use.
 */
val PhoneFormatKit: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }

/**
 * Keeps only the digit characters, so "+1 (555) 010" becomes "1555010".
 */
val String.digits: String
    get() = PhoneNumberUtil.normalizeDigitsOnly(this)

// The call form some callers use for digits.
@JvmName("digitsOf") fun String.getDigits() = digits

fun String.e164Number(): String {
    if (isEmpty()) return this
    // The region for parsing is the account's stored country code, or the fixed default when there
    // is no current account.
    val code: String = NCPCore.instance.currentAccount?.getStringPref(FieldKey.countryCode,"TJ") ?: "TJ"
    val internationalNumber = PhoneNumberUtil.normalizeDigitsOnly(this)
    try {
        val parsed = PhoneFormatKit.parse(internationalNumber, code)
        // Only a number that parses and validates is reformatted; otherwise the original string is
        // returned, not the stripped digits.
        if (parsed != null && PhoneFormatKit.isValidNumber(parsed))
            return PhoneFormatKit.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
    } catch (ex: Exception) {
        Log.e("TAG", "e164Number: ${ex.message}")
        return this
    }
    return this
}

fun String.internationalNumber(): String {
    if (isEmpty()) return this
    val code: String = NCPCore.instance.currentAccount?.getStringPref(FieldKey.countryCode,"TJ") ?: "TJ"
    val internationalNumber = PhoneNumberUtil.normalizeDigitsOnly(this)
    try {
        val parsed = PhoneFormatKit.parse(internationalNumber, code)
        // Same flow as e164Number, but it produces the spaced international format instead of
        // E.164.
        if (parsed != null && PhoneFormatKit.isValidNumber(parsed))
            return PhoneFormatKit.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
    } catch (ex: Exception) {
        ex.printStackTrace()
        return this
    }
    return this
}

fun String.toDisplayNumber(): String = getNumberToDisplay(this, null)

fun getNumberToDisplay(number: String, countryCode: String?): String {
    // Precedence is the explicit countryCode, then a region guessed from the leading digits, then
    // the account preference, then the default.
    val code: String = countryCode ?: getCountryIsoCode(number) ?: NCPCore.instance.currentAccount?.getStringPref(FieldKey.countryCode,"TJ") ?: "TJ"

    // Numbers with fewer than six digits are returned as they are; for example, "12-34" has four
    // digits.
    if (TextUtils.isEmpty(number) || number.replace("\\D".toRegex(), "").length < 6) {
        return number
    }

    // The plus sign is dropped here, so the chosen region decides how the digits are read.
    val internationalNumber = PhoneNumberUtil.normalizeDigitsOnly(number)
    return try {
        val parsed = PhoneFormatKit.parse(internationalNumber, code.uppercase())
        val formatType = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL

        if (parsed == null || !PhoneFormatKit.isValidNumber(parsed)) {
            number
        } else {
            PhoneFormatKit.format(parsed, formatType)
        }
    } catch (e: Exception) {
        number
    }

}

/**
 * Guesses a region by trying the leading digits as a three-, then two-, then one-digit calling
 * code, keeping the first that maps to a known region. "ZZ" is the library's unknown-region
 * result.
 */
fun getCountryIsoCode(number: String): String? {
    var code: String? = null
    return try {
        val intlNumber = PhoneNumberUtil.normalizeDigitsOnly(number)
        var countryCode = 0
        var countryCode2 = 0
        var countryCode1 = 0
        if (intlNumber.trim().isNotEmpty()) {
            if (intlNumber.length > 2) {
                // A leading zero shortens this prefix: "012..." parses as 12.
                countryCode = intlNumber.substring(0, 3).toInt()
            }
            if (intlNumber.length > 1) {
                countryCode2 = intlNumber.substring(0, 2).toInt()
            }
            // A first digit of 0 gives calling code 0, which maps to no region, so the result
            // stays null.
            countryCode1 = intlNumber.substring(0, 1).toInt()

            if (countryCode != 0) {
                val isoCode: String = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode)
                if (isoCode != "ZZ") {
                    code = isoCode
                }
            }

            if (code == null && countryCode2 != 0) {
                val isoCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode2)

                if (isoCode != "ZZ") {
                    code = isoCode
                }
            }
            if (code == null) {
                val isoCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode1)

                if (isoCode != "ZZ") {
                    code = isoCode
                }
            }

        }
        // Null when there are no digits or no prefix matches a region.
        code
    } catch (e: java.lang.Exception) {
        null
    }
}

/**
 * Joins the non-null parts with one space: ("Ann", "Lee") gives "Ann Lee", (null, "Lee") gives
 * "Lee", and both null give an empty string.
 */
fun String.Companion.displayName(fn: String?, ln: String?): String {
    var display = ""

    if (fn != null){
        display = fn
    }
    if (ln != null){
        // An empty first name also takes this branch, so the result never starts with a space.
        if (display.isEmpty())
            display = ln
        else
            display += " $ln"
    }

    return display
}

/**
 * Takes first characters separated by a space: ("Ann", "Lee") gives "A L". Null or empty names are
 * skipped.
 */
fun String.Companion.initials(fn: String?, ln: String?): String {
    var display = ""

    if (fn != null && fn.isNotEmpty()){
        display = fn.first().toString()
    }
    if (ln != null && ln.isNotEmpty()){
        if (display.isEmpty())
            display = ln.first().toString()
        else
            display += " ${ln.first()}"
    }

    return display
}
