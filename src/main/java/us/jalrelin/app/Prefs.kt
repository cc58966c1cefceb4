/*
 * Holds the preference key names and fixed option values, plus typed get/set helpers over the
 * application's single SharedPreferences file. Every helper goes through
 * MainApplication.preferences, so none may be called before MainApplication.attachBaseContext has
 * assigned it. Writes use apply(), which updates the in-memory values at once and persists to disk
 * asynchronously, so a read right after a write already sees the new value. The theme helpers and
 * resetAll are built on the same string, int, long and boolean accessors.
 */
package us.jalrelin.app

import nexus.appui.Theme
import nexus.appui.Themes
import nexus.core.methods.access.EndpointViewPermission
import nexus.core.util.FieldKey

object Prefs {

    /**
     * Name of the preference file that MainApplication opens in both attachBaseContext and
     * onCreate.
     */
    var PREF_NAME = "tamos_pref"

    const val KEY_BATTERY_IGNORE = "pref_battery_ignore"
    /**
     * Legacy setting that startup reads once, converts into PREF_BUILD_CONFIG and then removes.
     */
    const val KEY_SERVER = "pref_server"

    /**
     * KEY_ACCOUNT and KEY_JWT hold the old app's credentials; startup uses them for a one-time
     * login when no accounts exist, then removes both.
     */
    const val KEY_ACCOUNT = "pref_account"
    const val KEY_DEVICE_ID = "pref_device_id"
    const val KEY_LAST_CONTACTS_VERSION = "pref_last_contacts_version"
    const val KEY_APP_OPEN_COUNT = "pref_app_open_count"
    const val KEY_JWT = "pref_jwt"

    //in theme
    private const val KEY_THEME = "pref_theme"
    const val KEY_CUSTOM_THEME = "pref_custom_theme"

    //general
    const val KEY_LANG = "pref_lang"
    const val KEY_WAKE_UP = "pref_wake_up"
    const val KEY_LOCK_TYPE = "pref_lock_type"
    const val KEY_USE_PASS = "pref_use_pass"
    const val KEY_USE_FINGER = "pref_finger"
    const val KEY_AUTO_LOCK = "pref_auto_lock"
    const val KEY_AUTO_LOCK_TIME = "pref_auto_lock_time"
    const val KEY_PASS_TYPE = "pref_pass_type"
    const val KEY_PASS = "pref_pass"
    const val KEY_PASS_TIME = "pref_pass_time"
    const val KEY_ATTEMPT_TIME = "pref_attempt_time"
    const val KEY_LOGOUT_REASON = "pref_un_auth"
    const val KEY_LOG_TO_FILE = "pref_log_file"
    const val KEY_LOCATION_ASKED = "pref_location_ask"
    const val KEY_CONTACT_NEED_SYNC = "pref_contact_need_sync"
    const val KEY_CONTACT_JOINED = "pref_contact_joined"

    //notifications
    const val KEY_DM_ALERT = "pref_chat_alert"
    const val KEY_DM_PREVIEW = "pref_chat_preview"
    const val KEY_DM_VIBRATE = "pref_chat_vibrate"
    const val KEY_DM_SOUND = "pref_chat_sound"
    const val KEY_GROUP_ALERT = "pref_group_chat_alert"
    const val KEY_GROUP_PREVIEW = "pref_group_chat_preview"
    const val KEY_GROUP_VIBRATE = "pref_group_chat_vibrate"
    const val KEY_GROUP_SOUND = "pref_group_chat_sound"
    const val KEY_CHANNEL_ALERT = "pref_chan_chat_alert"
    const val KEY_CHANNEL_PREVIEW = "pref_chan_chat_preview"
    const val KEY_CHANNEL_VIBRATE = "pref_chan_chat_vibrate"
    const val KEY_CHANNEL_SOUND = "pref_chan_chat_sound"
    const val KEY_CALL_VIBRATE = "pref_call_vibrate"
    const val KEY_CALL_RINGTONE = "pref_call_ringtone"
    const val KEY_IN_APP_ALERT = "pref_in_app_alert"
    const val KEY_IN_APP_PREVIEW = "pref_in_app_preview"
    const val KEY_IN_APP_VIBRATE = "pref_in_app_vibrate"

    //notification channel ids
    const val KEY_DM_NOTIFY_CHANNEL_ID = "pref_chat_channel_id"
    const val KEY_GROUP_NOTIFY_CHANNEL_ID = "pref_group_chat_channel_id"
    const val KEY_CHANNEL_NOTIFY_CHANNEL_ID = "pref_channel_channel_id"
    const val KEY_IN_APP_NOTIFY_CHANNEL_ID = "pref_in_app_channel_id"

    //values
    const val PASS_TYPE_PIN4 = "pin4"
    const val PASS_TYPE_PIN6 = "pin6"
    const val PASS_TYPE_PASSWORD = "password"

    const val LOCK_AT_ONCE = "at_once"
    const val LOCK_1MIN = "1min"
    const val LOCK_5MIN = "5min"
    const val LOCK_1HOUR = "1hour"
    const val LOCK_5HOUR = "5hour"
    const val LOCK_DISABLE = "disable"

    const val LOCK_TYPE_APP_WALLET = "app_wallet"
    const val LOCK_TYPE_WALLET = "wallet"

    /**
     * Holds the name of a Constants.BuildConfiguration entry, written during the KEY_SERVER
     * migration.
     */
    const val PREF_BUILD_CONFIG = "currentBuildConfig"

    /**
     * Passing null removes the key, so later reads return the caller's default.
     */
    @JvmStatic
    fun setStringPref(key: String, value: String?) {
        MainApplication.preferences.edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getStringPref(key: String, def: String?): String? {
        return MainApplication.preferences.getString(key, def)
    }

    @JvmStatic
    fun setBoolPref(key: String, value: Boolean) {
        MainApplication.preferences.edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun setLongPref(key: String, value: Long) {
        MainApplication.preferences.edit().putLong(key, value).apply()
    }

    @JvmStatic
    fun getLongPref(key: String, def: Long): Long {
        return MainApplication.preferences.getLong(key, def)
    }

    @JvmStatic
    fun getIntPref(key: String, def: Int): Int {
        return MainApplication.preferences.getInt(key, def)
    }

    @JvmStatic
    fun setIntPref(key: String, value: Int) {
        MainApplication.preferences.edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun getBoolPref(key: String, def: Boolean): Boolean {
        return MainApplication.preferences.getBoolean(key, def)
    }

    /**
     * A missing value falls back to System. A stored name that no longer matches a Themes constant
     * makes valueOf throw, and that case also returns System.
     */
    fun getTheme(): Themes {
        return try {
            val themeName = getStringPref(KEY_THEME, null)
            Themes.valueOf(themeName ?: Themes.System.name)
        } catch (ex: Exception) {
            Themes.System
        }
    }

    fun setTheme(theme: Themes) {
        setStringPref(KEY_THEME, theme.name)
    }

    /**
     * Restores app-level settings to their starting values but leaves the notification, password,
     * language and credential keys untouched. The stored theme is removed after System is applied,
     * so getTheme returns System. The contacts version is set to an empty string rather than
     * removed, and contact sync is flagged as needed.
     */
    fun resetAll() {
        Theme.setAppTheme(Themes.System)
        setStringPref(KEY_LAST_CONTACTS_VERSION, "")
        setIntPref(KEY_APP_OPEN_COUNT, 0)
        setStringPref(KEY_DEVICE_ID, null)
        setStringPref(KEY_THEME, null)
        setStringPref(KEY_LOCK_TYPE, null)
        setStringPref(KEY_AUTO_LOCK, null)
        setLongPref(KEY_AUTO_LOCK_TIME, 0L)
        setBoolPref(KEY_CONTACT_NEED_SYNC, true)
        setBoolPref(KEY_LOG_TO_FILE, false)
        setBoolPref(KEY_LOCATION_ASKED, false)
        setBoolPref(KEY_WAKE_UP, false)
    }

    /**
     * Fixed list of five view permissions, one per main screen name, that is passed to login when
     * migrating the old app's credentials.
     */
    fun getOldAppViews() = listOf(EndpointViewPermission(1, -1, "CHAT_MAIN", "", 0, 0, emptyList()),
            EndpointViewPermission(2, -1, "MEDIA_MAIN", "", 0, 1, emptyList()),
            EndpointViewPermission(3, -1, "CALL_MAIN", "", 0, 2, emptyList()),
            EndpointViewPermission(4, -1, "CONTACT_MAIN", "", 0, 3, emptyList()),
            EndpointViewPermission(5, -1, "SETTINGS_MAIN", "", 0, 4, emptyList()))
}

/**
 * Each access builds a new FieldKey wrapping this name, which differs from the
 * KEY_LAST_CONTACTS_VERSION preference key string.
 */
val FieldKey.Companion.lastContactsVersion: FieldKey get() = FieldKey("lastPhoneContactsVersion")
