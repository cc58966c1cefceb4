/*
 * A single process-wide instance returns the user's country as an upper-case code, trying the SIM
 * country, then the network country (skipped on CDMA phones), then the default locale.
 */
package us.jalrelin.app.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Works out the user's country as an upper-case ISO 3166 code: from the SIM card first, then from
 * the mobile network, then from the device locale.
 */
public class CountryDetector {

    private static CountryDetector instance;

    private final Context context;

    private CountryDetector(Context context) {
        // Keeping only the application context stops the shared instance from holding on to a
        // passed-in Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized CountryDetector getInstance(Context context) {
        if (instance == null) {
            instance = new CountryDetector(context);
        }
        return instance;
    }

    public String getCurrentCountryIso() {
        String iso = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                iso = tm.getSimCountryIso();
                if (TextUtils.isEmpty(iso) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    iso = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            // Any failure while querying telephony drops through to the locale.
            iso = null;
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        // Locale.US makes upper-casing independent of the device language.
        return iso.toUpperCase(Locale.US);
    }
}
