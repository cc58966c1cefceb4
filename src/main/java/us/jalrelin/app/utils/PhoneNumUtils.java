/*
 * Converts, formats and classifies phone numbers with libphonenumber and Android's
 * PhoneNumberUtils, all through static methods. Most parsers strip the input to digits and prepend
 * '+', so libphonenumber reads the country code from the digits themselves. When parsing fails or
 * the number is invalid, they return the input or a digit-only form instead. The default region
 * comes from getCountryCode, which asks CountryDetector for the current country ISO. exportFormat
 * instead guesses the region from the number's own leading digits through getCountryIsoCode.
 * Display methods produce INTERNATIONAL format, while call and export methods produce E.164 with
 * or without its leading '+'.
 */
package us.jalrelin.app.utils;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import nexus.appui.utils.Country;

import us.jalrelin.app.MainApplication;

public class PhoneNumUtils {

    private static final String TAG = "PhoneNumUtils";

    /**
     * Private constructor keeps the class static-only.
     */
    private PhoneNumUtils() {
    }

    /**
     * Maps every Unicode decimal digit to its ASCII value via Character.digit and keeps all other
     * characters, so "+٩٩٢ 93" becomes "+992 93"; a null argument throws.
     */
    public static String replaceUnicodeDigits(String number) {
        StringBuilder normalizedDigits = new StringBuilder(number.length());

        for (char c : number.toCharArray())
        {
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                normalizedDigits.append(digit);
            } else {
                normalizedDigits.append(c);
            }
        }
        return normalizedDigits.toString();
    }

    /**
     * Returns the phone number to display measured with the current Iso country and handling post dial digits
     * @param data phone number
     * @param normalizedNumber normalized number
     * @return phone number to display
     */
    public static String getFormattedDigits(String data, String normalizedNumber) {
        // Android splits the dial string into its dialable network portion and a post-dial portion
        // (pause and wait sequences); only the first part is formatted.
        final String number = PhoneNumberUtils.extractNetworkPortion(data);
        final String postDialPortion = PhoneNumberUtils.extractPostDialPortion(data);
        // With nothing dialable, only the post-dial part is returned, which may be an empty
        // string.
        if (TextUtils.isEmpty(number))
            return postDialPortion;

        // normalizedNumber is passed as the E.164 form, and the detected country as the default
        // region.
        String formattedNumber =
                PhoneNumberUtils.formatNumber(number, normalizedNumber, getCountryCode());

        if (TextUtils.isEmpty(postDialPortion))
            return formattedNumber;

        // Post-dial characters are appended after formatting, so the formatter never sees them.
        return formattedNumber.concat(postDialPortion);
    }

    /**
     * A null country makes the overload below use the detected country.
     */
    public static String getNumberToDisplay(String phoneNumber) {
        return getNumberToDisplay(phoneNumber, null);
    }

    /**
     * Chains two steps: exportFormat turns the input into E.164 digits without '+', then the
     * display overload parses those digits with a '+' and, if valid, formats them internationally.
     * addE164 only decides whether that leading '+' survives.
     */
    public static String getNumberToDisplay(String phoneNumber, boolean addE164) {
        String output = exportFormat(phoneNumber, false);
        output = PhoneNumUtils.getNumberToDisplay(output);
        if (output.startsWith("+") && addE164) {
            return output;
        } else {
            // Without addE164 a leading '+' is removed.
            return output.startsWith("+") ? output.substring(1) : output;
        }
    }

    public static String getNumberToDisplay(String phoneNumber, String country) {
        String output = phoneNumber;
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber))
            return phoneNumber;

        // Input with fewer than six digits, e.g. "+7 12 3" with four, is returned as typed without
        // parsing.
        if (phoneNumber.replaceAll("\\D", "").length() < 6)
            return phoneNumber;

        // normalizeDigitsOnly drops everything but digits, so the '+' added before parsing makes
        // libphonenumber take the country code from the digits, and the region serves only as a
        // default.
        String data = PhoneNumberUtil.normalizeDigitsOnly(phoneNumber);

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        if (country == null) {
            country = PhoneNumUtils.getCountryCode();
        }
        Phonenumber.PhoneNumber parseNumber = null;
        String nationalIntFormat = null;
        try {
            // Any exception, including a parse failure, is swallowed and the original text is
            // returned; only a valid number is replaced by its INTERNATIONAL form.
            parseNumber = phoneNumberUtil.parse('+' + data, country.toUpperCase());
            PhoneNumberUtil.PhoneNumberFormat i = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;
            if (parseNumber != null && phoneNumberUtil.isValidNumber(parseNumber)) {
                nationalIntFormat = phoneNumberUtil.format(parseNumber, i);
                output = nationalIntFormat;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Keeps a leading '+' and strips every other non-digit, so "+1 (202) 555" gives "+1202555";
     * null and empty input come back unchanged.
     */
    public static String getNumberForCall(String phoneNumber) {
        if (phoneNumber != null) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                String trim = phoneNumber;
                if (trim.startsWith("+")) {
                    return "+" + PhoneNumberUtil.normalizeDigitsOnly(trim);
                }
                return PhoneNumberUtil.normalizeDigitsOnly(trim);
            }
        }
        return phoneNumber;
    }

    public static String getNumberToCall(String phoneNumber, boolean addE164) {
        return getNumberToCall(phoneNumber, addE164, null);
    }

    public static String getNumberToCall(String phoneNumber, boolean addE164, String country) {
        String output;
        if (phoneNumber != null) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                if (country == null)
                    country = getCountryCode();
                String trimmedNumber = phoneNumber.trim();
                // The fallback is always "+" plus the digits, and a valid number's E.164 form also
                // starts with '+', so the final branch either keeps that '+' or drops it. For
                // example, " 992 93 123 4567" yields "+992931234567", or "992931234567" when
                // addE164 is false.
                String data = "+" + PhoneNumberUtil.normalizeDigitsOnly(trimmedNumber);
                Phonenumber.PhoneNumber phone = null;
                output = data;
                try {
                    phone = phoneNumberUtil.parse(data, country.toUpperCase());
                    PhoneNumberUtil.PhoneNumberFormat intl = PhoneNumberUtil.PhoneNumberFormat.E164;
                    if (phone != null && phoneNumberUtil.isValidNumber(phone)) {
                        output = phoneNumberUtil.format(phone, intl);
                    }
                } catch (Exception e) {
                }
                if (output.startsWith("+") && addE164) {
                    return output;
                } else {
                    return output.substring(1);
                }

            }
        }
        return phoneNumber;
    }

    /**
     * Unlike the other parsers, this one parses the digits without a '+', against a region guessed
     * from their own leading digits by getCountryCodeOrDefault.
     */
    public static String exportFormat(String numbTemp, boolean withPlus) {
        String output = "";
        if (TextUtils.isEmpty(numbTemp))
            return numbTemp;
        String country = getCountryCodeOrDefault(numbTemp);
        String numberClean = PhoneNumberUtil.normalizeDigitsOnly(numbTemp);
        boolean isValid = false;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(numberClean, country.toUpperCase());
            PhoneNumberUtil.PhoneNumberFormat intl = PhoneNumberUtil.PhoneNumberFormat.E164;
            if (parsedNumber != null && phoneNumberUtil.isValidNumber(parsedNumber)) {
                isValid = true;
            }
            // A valid number becomes E.164, and withPlus then keeps or adds the '+' or removes it;
            // invalid or unparseable input is returned exactly as given, not reduced to digits.
            if (isValid) {
                output = phoneNumberUtil.format(parsedNumber, intl);
            }
        } catch (Exception e) {
            // Parse failures are only logged, and isValid stays false.
            Log.e(TAG, "exportFormat: " + e.getMessage());
        }
        if (isValid == true) {
            if (withPlus) {
                if (output.startsWith("+")) {
                    return output;
                } else {
                    return "+" + output;
                }
            } else {
                if (output.startsWith("+")) {
                    return output.substring(1);
                }
            }
        } else {
            output = numbTemp;
        }
        return output;
    }

    /**
     * Returns false for null without calling libphonenumber.
     */
    private static boolean isNumberValid(Phonenumber.PhoneNumber unkrNumber) {
        return unkrNumber != null && PhoneNumberUtil.getInstance().isValidNumber(unkrNumber);
    }

    public static String getNationalNumber(String phoneNumber) {
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber))
            return phoneNumber;
        String output = phoneNumber;
        String numberClean = PhoneNumberUtil.normalizeDigitsOnly(phoneNumber);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String country = PhoneNumUtils.getCountryCode();
        try {
            // Parses '+' plus the digits with the detected country; a valid "+992 93 123 4567"
            // would give its national significant number "931234567", and any failure or invalid
            // number returns the input.
            Phonenumber.PhoneNumber parseNumber = phoneNumberUtil.parse('+' + numberClean, country);
            if (phoneNumberUtil.isValidNumber(parseNumber)) {
                output = String.valueOf(parseNumber.getNationalNumber());
            }
        } catch (Exception e) {
            output = phoneNumber;
        }
        return output;
    }

    public static String getCountryByCode(String phoneNumber) {
        String output = "";
        // The six-character minimum counts the raw string, separators included; shorter or null
        // input gives "".
        if (phoneNumber != null && phoneNumber.length() >= 6) {
            String numberClean = PhoneNumberUtil.normalizeDigitsOnly(phoneNumber);
            String country = getCountryCode();
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            try {
                Phonenumber.PhoneNumber phone = phoneNumberUtil.parse("+" + numberClean, country);
                // A number that is only possible, not valid, is accepted too, and its region code
                // becomes a country name in the default locale, e.g. "TJ" to "Tajikistan" in
                // English.
                if ((phoneNumberUtil.isValidNumber(phone) || phoneNumberUtil.isPossibleNumber(phone)) && phone.hasCountryCode()) {
                    String regionCode = phoneNumberUtil.getRegionCodeForNumber(phone);
                    output = new Locale("", regionCode).getDisplayName();
                }
            } catch (Exception e) {
                Log.e(TAG, "PhoneUtils.getCountryByCode: invalid phone number = " + numberClean + " with country " + country);
            }
            return output;
        }
        return output;
    }

    /**
     * Falls back to the Country for the detected ISO code when the number has no region, is not
     * even possible, or fails to parse; both lookups pass the application instance.
     */
    public static Country getCountry(String phoneNumber) {
        String isoCode = getCountryCode();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        String numberClean = PhoneNumberUtil.normalizeDigitsOnly(phoneNumber);
        try {
            Phonenumber.PhoneNumber phoneNumberObj = phoneNumberUtil.parse("+" + numberClean, isoCode);
            if ((phoneNumberUtil.isValidNumber(phoneNumberObj) || phoneNumberUtil.isPossibleNumber(phoneNumberObj)) && phoneNumberObj.hasCountryCode()) {
                String regionCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumberObj);
                if (regionCode != null)
                    return Country.getCountryByCode(MainApplication.Companion.getInstance(), regionCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "getCountry: number = " + phoneNumber, e);
        }
        return Country.getCountryByCode(MainApplication.Companion.getInstance(), isoCode);
    }


    /**
     * Applies the same checks as getCountryByCode but returns the region code itself, or null for
     * short, unparseable or unmatched input.
     */
    public static String getCountryISOCode(String phoneNumber) {
        if (phoneNumber != null && phoneNumber.length() >= 6) {
            String numberClean = PhoneNumberUtil.normalizeDigitsOnly(phoneNumber);
            String country = getCountryCode();
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            try {
                Phonenumber.PhoneNumber phone = phoneNumberUtil.parse("+" + numberClean, country);
                if ((phoneNumberUtil.isValidNumber(phone) || phoneNumberUtil.isPossibleNumber(phone)) && phone.hasCountryCode()) {
                    return phoneNumberUtil.getRegionCodeForNumber(phone);
                }
            } catch (Exception e) {
                Log.e(TAG, "PhoneUtils.getCountryByCode: invalid phone number = " + numberClean + " with country " + country);
                return null;
            }
        }
        return null;
    }

    /**
     * The digit count matters only when the detected country is "tj" in any case. Exactly nine
     * digits are treated as a national number and prefixed with "992", so "93 123 4567" becomes
     * "992931234567", or "+992931234567" with addE164. Longer numbers are reformatted from their
     * digits, while shorter ones and other countries go straight to getNumberToCall.
     */
    public static String tjFormat(String numbTemp, boolean addE164) {
        String output = numbTemp;
        String currentSimIso = getCountryCode();
        if (currentSimIso != null && currentSimIso.toLowerCase().equals("tj")) {
            output = getNumberToCall(numbTemp, false);
            if (output.length() >= 9) {
                if (output.length() != 9) {
                    output = getNumberToCall(output, addE164);
                } else {
                    output = getNumberToCall("992" + output, addE164);
                }
                return output;
            }
        }
        return getNumberToCall(numbTemp, addE164);
    }


    /**
     * Asks CountryDetector for the current country ISO code, passing the application instance.
     */
    public static String getCountryCode() {
        return CountryDetector.getInstance(MainApplication.Companion.getInstance()).getCurrentCountryIso();
    }

    /**
     * Prefers the region implied by the number's leading digits, and falls back to the detected
     * country when the input is empty or no prefix matches.
     */
    public static String getCountryCodeOrDefault(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber))
            return getCountryCodeOrDefault();

        String countryCode = getCountryIsoCode(phoneNumber);
        if (TextUtils.isEmpty(countryCode))
            return getCountryCodeOrDefault();

        return countryCode;
    }

    /**
     * Tries the first three, then two, then one digits as a calling code, and takes the first that
     * libphonenumber maps to a region other than its unknown code "ZZ". For "+7 912..." the checks
     * on 791 and 79 both give "ZZ", so 7 gives "RU". A string without digits yields null.
     */
    public static String getCountryIsoCode(String phoneNumber) {
        phoneNumber = PhoneNumberUtil.normalizeDigitsOnly(phoneNumber.trim());
        String result = null;
        if (phoneNumber.trim().length() > 0) {
            // Inputs shorter than three or two digits use "0" for those prefixes, which the zero
            // checks then skip.
            int numberHeaderThree = Integer.parseInt(phoneNumber.length() > 2 ? phoneNumber.substring(0, 3) : "0");
            int numberHeaderTwo = Integer.parseInt(phoneNumber.length() > 1 ? phoneNumber.substring(0, 2) : "0");
            int numberHeaderOne = Integer.parseInt(phoneNumber.substring(0, 1));

            if (numberHeaderThree != 0) {
                String country = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(numberHeaderThree);
                if (!"ZZ".equals(country)) {
                    result = country;
                }
            }

            if (result == null) {
                if (numberHeaderTwo != 0) {
                    String country = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(numberHeaderTwo);
                    if (!"ZZ".equals(country)) {
                        result = country;
                    }
                }
            }

            if (result == null) {
                String country = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(numberHeaderOne);
                result = "ZZ".equals(country) ? null : country;
            }
        }

        return result;
    }

    /**
     * Uses the same detector lookup as getCountryCode.
     */
    public static String getCountryCodeOrDefault() {
        return CountryDetector.getInstance(MainApplication.Companion.getInstance()).getCurrentCountryIso();
    }

    public static String formatPhoneNumber(String number, boolean addPlus) {
        return formatPhoneNumber(number, addPlus, null);
    }

    /**
     * Follows the same steps as getNumberToCall, with addPlus in place of addE164, except that a
     * null country falls back to getCountryCodeOrDefault().
     */
    public static String formatPhoneNumber(String number, boolean addPlus, String country) {
        String output = "";
        if (number != null) {
            if (!TextUtils.isEmpty(number)) {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                if (country == null)
                    country = getCountryCodeOrDefault();
                String trimmedNumber = number.trim();
                String data = "+" + PhoneNumberUtil.normalizeDigitsOnly(trimmedNumber);
                Phonenumber.PhoneNumber phone = null;
                output = data;
                try {
                    phone = phoneNumberUtil.parse(data, country.toUpperCase());
                    PhoneNumberUtil.PhoneNumberFormat intl = PhoneNumberUtil.PhoneNumberFormat.E164;
                    if (phone != null && phoneNumberUtil.isValidNumber(phone)) {
                        output = phoneNumberUtil.format(phone, intl);
                    }
                } catch (Exception e) {
                }
                if (output.startsWith("+") && addPlus) {
                    return output;
                } else {
                    return output.substring(1);
                }

            }
        }
        return number;
    }

    public static boolean isValidNumber(String number) {
        boolean isValid = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Parses '+' plus the digits against the detected country and returns libphonenumber's
        // validity; a parse failure gives false.
        final String data = "+" + PhoneNumberUtil.normalizeDigitsOnly(number);

        try {
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phone = phoneUtil.parse(data, PhoneNumUtils.getCountryCodeOrDefault());
            Log.e(TAG, "isValidNumber: " + phoneUtil.isValidNumber(phone));
            isValid = phoneUtil.isValidNumber(phone);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        // Logs whether the raw input is a possible number; this does not affect the result.
        Log.e(TAG, "isValidNumber: " + phoneUtil.isPossibleNumber(number, PhoneNumUtils.getCountryCodeOrDefault()));

        return isValid;
    }
}
