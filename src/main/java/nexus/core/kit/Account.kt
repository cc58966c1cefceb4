/*
 * Holds one account's database credentials, network configuration, typed preferences and view
 * permissions, built from Moshi-generated JSON or directly. Each preference type lives in its own
 * map keyed by the FieldKey's name, so the same key can hold separate values per type. Setters
 * write the map and then pass the whole account to NCPCore.update; getters only read.
 */
package nexus.core.kit

import com.squareup.moshi.JsonClass
import nexus.core.NCPCore
import nexus.core.methods.access.EndpointViewPermission
import nexus.core.network.NetworkConfiguration
import nexus.core.util.FieldKey

@JsonClass(generateAdapter = true)
data class Account(
    var accountId: String,
    var dbName: String,
    var dbPass: String,
    var lastSelected: Long,
    var askCounter: Int = -1,
    var config: NetworkConfiguration,
    var stringPrefs: MutableMap<String, String> = LinkedHashMap(),
    var intPrefs: MutableMap<String, Int> = LinkedHashMap(),
    var doublePrefs: MutableMap<String, Double> = LinkedHashMap(),
    var boolPrefs: MutableMap<String, Boolean> = LinkedHashMap(),
    var longPrefs: MutableMap<String, Long> = LinkedHashMap(),
    var appViews: List<EndpointViewPermission>
) {

    // Permissions indexed by name, built once from the initial appViews
    val viewPermissions: HashMap<String, EndpointViewPermission> = HashMap()

    init {
        // associateBy keeps the last entry per name, so if two permissions share the name "x", the
        // second one is indexed.
        viewPermissions.putAll(appViews.associateBy {
            it.name
        })
    }

    fun setStringPref(key: FieldKey, value: String) {
        // Every setter stores under key.name and then calls NCPCore.update(this, true), so each
        // single change makes its own update call.
        stringPrefs[key.name] = value
        NCPCore.update(this, true)
    }

    fun setIntPref(key: FieldKey, value: Int) {
        intPrefs[key.name] = value
        NCPCore.update(this, true)
    }

    fun setDoublePref(key: FieldKey, value: Double) {
        doublePrefs[key.name] = value
        NCPCore.update(this, true)
    }

    fun setBoolPref(key: FieldKey, value: Boolean) {
        boolPrefs[key.name] = value
        NCPCore.update(this, true)
    }

    fun setLongPref(key: FieldKey, value: Long) {
        longPrefs[key.name] = value
        NCPCore.update(this, true)
    }

    /**
     * Each getter reads only its own type's map, so a value stored with setIntPref is not seen
     * here; a missing key returns defaultValue.
     */
    fun getStringPref(key: FieldKey, defaultValue: String? = null): String? {
        return stringPrefs[key.name] ?: defaultValue
    }

    fun getIntPref(key: FieldKey, defaultValue: Int = 0): Int {
        return intPrefs[key.name] ?: defaultValue
    }

    fun getDoublePref(key: FieldKey, defaultValue: Double = 0.0): Double {
        return doublePrefs[key.name] ?: defaultValue
    }

    fun getBoolPref(key: FieldKey, defaultValue: Boolean = false): Boolean {
        return boolPrefs[key.name] ?: defaultValue
    }

    fun getLongPref(key: FieldKey, defaultValue: Long = 0L): Long {
        return longPrefs[key.name] ?: defaultValue
    }

    fun hasPermission(permissionName: String): Boolean {
        // Matches the exact name only; if appViews was empty, every name returns false.
        return viewPermissions[permissionName] != null
    }
}
