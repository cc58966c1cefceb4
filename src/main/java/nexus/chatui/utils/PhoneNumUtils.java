/*
 * Static helpers that turn free-form phone number strings into digit-only, E.164, spaced
 * international or call-ready forms, and that look up the region a number belongs to, using
 * libphonenumber's PhoneNumberUtil and Android's PhoneNumberUtils. Most methods strip the input to
 * digits and put a "+" in front so the leading digits are read as a calling code. They then parse
 * it and fall back to the input or a plain digit string when parsing fails or the number is not
 * valid. The default region comes from CountryDetector on each call, while exportFormat guesses it
 * from the number's leading digits through getCountryIsoCode. Several methods build on others: the
 * boolean getNumberToDisplay runs exportFormat before the display formatter, and tjFormat passes
 * its input through getNumberToCall once or twice.
 */
package nexus.chatui.utils;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import nexus.appui.utils.Country;
import nexus.chatui.ChatUiController;
import us.jalrelin.app.utils.CountryDetector;

public class PhoneNumUtils {
    private static final String TAG = "PhoneNumUtils";

    private PhoneNumUtils() {
    }

    /**
     * Character.digit with radix 10 accepts any Unicode decimal digit, so an Arabic-Indic three
     * becomes ASCII '3'. Every other character, including '+', spaces and letters, is copied
     * unchanged, and an empty string yields an empty string.
     */
    public static String replaceUnicodeDigits(String number) {
        StringBuilder normalizedDigits = new StringBuilder(number.length());
        for (char c : number.toCharArray()) {
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                normalizedDigits.append(digit);
            } else {
                normalizedDigits.append(c);
            }
        }
        return normalizedDigits.toString();
    }

    public static String getFormattedDigits(String data, String normalizedNumber) {
        // The network portion is the dialable part before any pause or wait character; the
        // post-dial portion starts at that character and is appended unformatted at the end.
        String number = PhoneNumberUtils.extractNetworkPortion(data);
        String postDial = PhoneNumberUtils.extractPostDialPortion(data);

        // With no dialable part only the post-dial text comes back, so it is never formatted.
        if (TextUtils.isEmpty(number))
            return postDial;

        //formating by country code
        number = PhoneNumberUtils.formatNumber(number, normalizedNumber, getCountryCode());


        if (TextUtils.isEmpty(postDial))
            return number;

        return number.concat(postDial);
    }

    public static String getNumberToDisplay(String number) {
        // A null country makes the three-argument overload fall back to the detected device
        // country.
        return getNumberToDisplay(number, null);
    }

    /**
     * The number is reduced to E.164 digits without a plus, then laid out for display. A leading
     * plus from display formatting is dropped unless withPlus is set.
     */
    public static String getNumberToDisplay(String number, boolean withPlus) {
        // exportFormat without plus yields E.164 digits when the number is valid for the region
        // guessed from its leading digits, or the original text otherwise; the next call re-parses
        // that with a leading "+" to get the spaced international layout.
        String format = exportFormat(number, false);
        format = getNumberToDisplay(format);
        if (format.startsWith("+") && withPlus) {
            return format;
        } else {
            // A valid display form starts with "+", so withPlus false removes only that sign and
            // keeps the spaces between groups.
            return format.startsWith("+") ? format.substring(1) : format;
        }

    }

    public static String getNumberToDisplay(String number, String countryCode) {
        // Fewer than six digits, counted after removing every non-digit, returns the input
        // untouched; "12-34-5" has five digits and stays as typed.
        if (number == null || TextUtils.isEmpty(number) || number.replaceAll("\\D", "").length() < 6) {
            return number;
        }

        // normalizeDigitsOnly discards the "+" and all separators; the "+" added back in parse
        // makes the leading digits act as the calling code, so a national form starting with 0
        // fails to parse and the input is returned unchanged.
        String plus = PhoneNumberUtil.normalizeDigitsOnly(number);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        if (countryCode == null) {
            countryCode = getCountryCode();
        }

        try {
            // A null region from the detector throws on toUpperCase inside the try, which is
            // swallowed, so the input comes back.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+" + plus, countryCode.toUpperCase());
            PhoneNumberUtil.PhoneNumberFormat f = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;

            if (phoneNumber != null && phoneNumberUtil.isValidNumber(phoneNumber)) {
                return phoneNumberUtil.format(phoneNumber, f);
            }
        } catch (Exception ignored) {
        }
        return number;
    }

    public static String getNumberForCall(String number) {
        // Only digits survive, plus a single "+" when the input began with one: "+1 (555)
        // 010-2000" becomes "+15550102000".
        if (number == null || TextUtils.isEmpty(number)) {
            return number;
        }

        if (number.startsWith("+")) {
            return "+" + PhoneNumberUtil.normalizeDigitsOnly(number);
        } else {
            return PhoneNumberUtil.normalizeDigitsOnly(number);
        }
    }

    public static String getNumberToCall(String number, boolean withplus) {
        return getNumberToCall(number, withplus, null);
    }

    public static String getNumberToCall(String number, boolean withplus, String countryCode) {
        if (number == null || TextUtils.isEmpty(number)) {
            return number;
        }

        // A "+" is always prepended, so when the number is not valid this "+digits" string is what
        // gets returned.
        String plus = "+" + PhoneNumberUtil.normalizeDigitsOnly(number);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        if (countryCode == null) {
            countryCode = getCountryCode();
        }

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(plus, countryCode.toUpperCase());
            PhoneNumberUtil.PhoneNumberFormat f = PhoneNumberUtil.PhoneNumberFormat.E164;
            // Only a valid number is rewritten to E.164, which also begins with "+", so the final
            // substring always drops exactly that sign when withplus is false; "(555) 010" becomes
            // "+555010", stays invalid, and returns "555010".
            if (phoneNumber != null && phoneNumberUtil.isValidNumber(phoneNumber))
                plus = phoneNumberUtil.format(phoneNumber, f);

        } catch (Exception ignored) {
        }

        if (plus.startsWith("+") && withplus) {
            return plus;
        } else {
            return plus.substring(1);
        }
    }

    public static String exportFormat(String number, boolean withPlus) {
        if (TextUtils.isEmpty(number)) return number;

        // The parse region is guessed from the first one to three digits rather than taken from
        // the device, and the digits are parsed without "+" so libphonenumber reads them against
        // that region.
        String countryCode = getCountryCodeOrDefault(number);
        String normalize = PhoneNumberUtil.normalizeDigitsOnly(number);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        boolean valid = false;

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(normalize, countryCode.toUpperCase());
            PhoneNumberUtil.PhoneNumberFormat f = PhoneNumberUtil.PhoneNumberFormat.E164;
            if (phoneNumber != null && phoneNumberUtil.isValidNumber(phoneNumber)) {
                valid = true;
                normalize = phoneNumberUtil.format(phoneNumber, f);
            }
        } catch (Exception e) {
            Log.e(TAG, "exportFormat: " + e.getMessage());
        }

        if (valid) {
            if (withPlus) {
                return normalize.startsWith("+") ? normalize : "+" + normalize;
            } else {
                return normalize.startsWith("+") ? normalize.substring(1) : normalize;
            }
        } else {
            // An invalid or unparsable number is returned exactly as given, separators included,
            // and withPlus then has no effect.
            return number;
        }
    }

    private static boolean isNumberValid(Phonenumber.PhoneNumber phoneNumber) {
        return phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

    public static String getNationalNumber(String number) {
        if (number == null || TextUtils.isEmpty(number)) {
            return number;
        }

        String plus = PhoneNumberUtil.normalizeDigitsOnly(number);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        String countryCode = getCountryCode();

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+" + plus, countryCode);
            if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                // The national number is a long, so the text holds only the digits after the
                // calling code, with no grouping.
                return String.valueOf(phoneNumber.getNationalNumber());
            }
        } catch (Exception ignored) {
        }

        return number;
    }

    public static String getCountryByCode(String number) {
        // This length check counts raw characters, separators included, unlike the digit count in
        // getNumberToDisplay.
        if (number == null || number.length() < 6) {
            return "";
        }

        String plus = PhoneNumberUtil.normalizeDigitsOnly(number);

        String countryCode = getCountryCode();

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+" + plus, countryCode);
            // Possible numbers are accepted as well as valid ones, so a number of plausible length
            // for its calling code still resolves to a country.
            if (phoneNumberUtil.isValidNumber(phoneNumber) || phoneNumberUtil.isPossibleNumber(phoneNumber)) {
                if (phoneNumber.hasCountryCode()) {
                    // The display name is the country name in the device's default language; a
                    // null region makes the Locale constructor throw into the catch, and "" is
                    // returned.
                    Locale locale = new Locale("", phoneNumberUtil.getRegionCodeForNumber(phoneNumber));
                    return locale.getDisplayName();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "PhoneUtils.getCountryByCode: invalid phone number = " + plus + " with country " + countryCode);
        }

        return "";
    }

    public static Country getCountry(String number) {
        // There is no length check here; any parse failure, impossible number or null region falls
        // back to the Country of the detected device country.
        String countryCode = getCountryCode();

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String plus = PhoneNumberUtil.normalizeDigitsOnly(number);
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+" + plus, countryCode);

            if (phoneNumberUtil.isValidNumber(phoneNumber) || phoneNumberUtil.isPossibleNumber(phoneNumber)) {
                if (phoneNumber.hasCountryCode()) {
                    String region = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
                    if (region != null) {
                        return Country.getCountryByCode(ChatUiController.getAppContext(), region);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCountry: number = " + number, e);
        }
        return Country.getCountryByCode(ChatUiController.getAppContext(), countryCode);
    }

    public static String getCountryISOCode(String number) {
        if (number == null || number.length() < 6) {
            return null;
        }

        String plus = PhoneNumberUtil.normalizeDigitsOnly(number);

        String countryCode = getCountryCode();

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+" + plus, countryCode);

            if (phoneNumberUtil.isValidNumber(phoneNumber) || phoneNumberUtil.isPossibleNumber(phoneNumber)) {
                if (phoneNumber.hasCountryCode()) {
                    // Same checks as getCountryByCode, but it returns the two-letter region code
                    // itself, and null instead of "" when nothing matches.
                    return phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "PhoneUtils.getCountryByCode: invalid phone number = " + plus + " with country " + countryCode);
        }

        return null;
    }

    /**
     * This only applies when the detected country is tj and the digit-only form has at least 9
     * digits. At 9 digits "992" is prepended; a longer number is used as it stands.
     * Anything shorter takes the plain path.
     */
    public static String tjFormat(String number, boolean withPlus) {
        String isoCode = getCountryCode();
        if (isoCode != null && isoCode.toLowerCase().equals("tj")) {
            // The first pass gives a form without "+", either E.164 digits when valid or the plain
            // digits, and its length picks the branch.
            String format = getNumberToCall(number, false);
            if (format.length() >= 9) {
                if (format.length() != 9) {
                    // A longer result is run through getNumberToCall again so that withPlus
                    // decides the leading sign.
                    format = getNumberToCall(format, withPlus);
                } else {
                    format = getNumberToCall("992" + format, withPlus);
                }
                return format;
            }
        }
        // Reached for any other country or for a first-pass result under 9 digits, and it works on
        // the raw input.
        return getNumberToCall(number, withPlus);
    }

    public static String getCountryCode() {
        // CountryDetector is asked on every call and nothing is cached; callers upper- or
        // lower-case the result before use.
        return CountryDetector.getInstance(ChatUiController.getAppContext()).getCurrentCountryIso();
    }

    public static String getCountryCodeOrDefault(String userAddress) {
        if (TextUtils.isEmpty(userAddress))
            return getCountryCodeOrDefault();

        String countryCode = getCountryIsoCode(userAddress);
        // An empty or null match both fall back to the detected country.
        return TextUtils.isEmpty(countryCode) ? getCountryCodeOrDefault() : countryCode;
    }

    public static String getCountryIsoCode(String stringToDetectCountryIsoCode) {
        stringToDetectCountryIsoCode = PhoneNumberUtil.normalizeDigitsOnly(stringToDetectCountryIsoCode);
        String match = null;
        // Input with no digits skips the lookups and returns null.
        if (stringToDetectCountryIsoCode.trim().length() > 0) {
            int code, code2, code3;
            code = Integer.parseInt(stringToDetectCountryIsoCode.substring(0, 1));
            // Missing prefixes become 0, which the checks below skip, so "7" is looked up only as
            // calling code 7.
            code2 = Integer.parseInt(stringToDetectCountryIsoCode.length() > 1 ? stringToDetectCountryIsoCode.substring(0, 2) : "0");
            code3 = Integer.parseInt(stringToDetectCountryIsoCode.length() > 2 ? stringToDetectCountryIsoCode.substring(0, 3) : "0");

            // Prefixes of three, two and one digit are tried as calling codes, longest first, and
            // "ZZ" counts as no match; for "4420…", if 442 gives "ZZ" then 44 is tried and yields
            // "GB".
            if (code3 != 0) {
                match = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code3);
                match = "ZZ".equals(match) ? null : match;
            }
            if ((match == null || match.trim().length() < 2) && code2 != 0) {
                match = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code2);
                match = "ZZ".equals(match) ? null : match;
            }
            if ((match == null || match.trim().length() < 2)) {
                match = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code);
                match = "ZZ".equals(match) ? null : match;
            }
        }
        return match;
    }


    public static String getCountryCodeOrDefault() {
        // Returns exactly what getCountryCode returns.
        return CountryDetector.getInstance(ChatUiController.getAppContext()).getCurrentCountryIso();
    }

    public static String formatPhoneNumber(String number, boolean withPlus) {
        return formatPhoneNumber(number, withPlus, null);
    }

    /**
     * Follows the same steps as getNumberToCall, with the no-argument getCountryCodeOrDefault
     * supplying the same detector region.
     */
    public static String formatPhoneNumber(String number, boolean withplus, String countryCode) {
        if (number == null || TextUtils.isEmpty(number)) {
            return number;
        }

        String plus = "+" + PhoneNumberUtil.normalizeDigitsOnly(number);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        if (countryCode == null) {
            countryCode = getCountryCodeOrDefault();
        }

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(plus, countryCode.toUpperCase());
            PhoneNumberUtil.PhoneNumberFormat f = PhoneNumberUtil.PhoneNumberFormat.E164;
            if (phoneNumber != null && phoneNumberUtil.isValidNumber(phoneNumber))
                plus = phoneNumberUtil.format(phoneNumber, f);

        } catch (Exception ignored) {
        }

        if (plus.startsWith("+") && withplus) {
            return plus;
        } else {
            return plus.substring(1);
        }
    }

    public static boolean isValidNumber(String number) {
        boolean isValid = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String plus = "+" + PhoneNumberUtil.normalizeDigitsOnly(number);

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(plus, getCountryCodeOrDefault());
            Log.e(TAG, "isValidNumber: " + phoneUtil.isValidNumber(phoneNumber));
            // A parse failure leaves isValid false.
            isValid = phoneUtil.isValidNumber(phoneNumber);
        } catch (NumberParseException e) {

            e.printStackTrace();
        }

        // The possible-number check on the raw input is only logged and never affects the result.
        Log.e(TAG, "isValidNumber: " + phoneUtil.isPossibleNumber(number, getCountryCodeOrDefault()));

        return isValid;
    }
}
