/*
 * Converts NetworkConfiguration objects to and from JSON objects with Moshi, using the twenty-two
 * key names held in options. Reading walks the object's keys and decodes each value with a string,
 * nullable-string or int adapter. It records which optional fields were seen by clearing bits in
 * an int mask. After the object closes, the mask decides whether the Kotlin constructor is called
 * directly or the synthetic defaults constructor is called by reflection; that constructor's
 * lookup is cached in constructorRef across calls. Writing emits every property under the same
 * names, in a fixed order.
 */
package nexus.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
internal class NetworkConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkConfiguration>() {
    /**
     * selectName returns the index of the matched name in this list, so the order here must match
     * the numbered branches in fromJson; moving a name would send its value into the wrong
     * variable.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("baseUrl", "socketUrl", "httpUrl", "uploadUrl",
        "httpRequestUrl", "loggingUrl", "appWebsiteUrl", "privacyPolicyUrl", "bugReportEmail", "language", "apiKey",
        "appVersion", "platform", "deviceName", "deviceId", "authToken", "sessionId", "supportAccountId",
        "generalReconnectMin", "generalReconnectMax", "inCallReconnectMin", "inCallReconnectMax")

    /**
     * The name passed as the third argument is only the field name Moshi uses when it reports
     * errors; the same adapter serves every non-null string property.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "baseUrl")

    /**
     * Also used for the optional string properties; unlike stringAdapter, a JSON null read through
     * it yields a Kotlin null instead of an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "httpRequestUrl")

    /**
     * Used for all four reconnect bounds.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "generalReconnectMin")

    /**
     * Filled lazily on the first fromJson call that takes the reflective branch. Volatile makes a
     * value written by one thread visible to the others; two threads racing may both perform the
     * lookup, and the last one to write wins.
     */
    @Volatile
    private var constructorRef: Constructor<NetworkConfiguration>? = null

    override fun toString(): String {
        // The capacity of 42 is exactly the length of the result: 21 characters for the prefix, 20
        // for the class name, and 1 for the closing parenthesis.
        return buildString(42) {
            append("GeneratedJsonAdapter(").append("NetworkConfiguration").append(')') }
    }

    /**
     * Reads a JSON value that must be an object. A key holding an explicit null for a required
     * field throws JsonDataException as soon as it is read; a required key that is absent throws
     * only after the object has been closed.
     */
    override fun fromJson(reader: JsonReader): NetworkConfiguration {
        var baseUrl: String? = null
        var socketUrl: String? = null
        var httpUrl: String? = null
        var uploadUrl: String? = null
        var httpRequestUrl: String? = null
        var loggingUrl: String? = null
        var appWebsiteUrl: String? = null
        var privacyPolicyUrl: String? = null
        var bugReportEmail: String? = null
        var language: String? = null
        var apiKey: String? = null
        var appVersion: String? = null
        var platform: String? = null
        var deviceName: String? = null
        var deviceId: String? = null
        var authToken: String? = null
        var sessionId: String? = null
        var supportAccountId: String? = null
        // These zeros are only placeholders. If a reconnect key is absent, its bit stays set, and
        // the synthetic constructor ignores the placeholder and uses the parameter's declared
        // default.
        var generalReconnectMin: Int? = 0
        var generalReconnectMax: Int? = 0
        var inCallReconnectMin: Int? = 0
        var inCallReconnectMax: Int? = 0
        // Starts with every bit set, meaning that every defaulted parameter should take its
        // default. Reading a tracked key clears that parameter's bit, so the value from the JSON
        // is used instead.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their values, so the reader stays
                    // positioned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                // Required string: it is stored without touching the mask, and a JSON null aborts
                // the whole read.
                0 -> {
                    baseUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("baseUrl", "baseUrl",
                            reader)
                }
                1 -> {
                    socketUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("socketUrl", "socketUrl",
                            reader)
                }
                2 -> {
                    httpUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("httpUrl", "httpUrl",
                            reader)
                }
                3 -> {
                    uploadUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uploadUrl", "uploadUrl",
                            reader)
                }
                4 -> {
                    // An explicit JSON null still clears the bit, so a null in the input replaces
                    // the parameter's default rather than falling back to it.
                    httpRequestUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    loggingUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    appWebsiteUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    privacyPolicyUrl = nullableStringAdapter.fromJson(reader)
                }
                8 -> {
                    // The bit cleared matches this parameter's position among the constructor
                    // arguments; here 0x100 is bit 8, for the ninth parameter.
                    bugReportEmail = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language", "language",
                            reader)
                }
                10 -> {
                    apiKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiKey", "apiKey",
                            reader)
                }
                11 -> {
                    appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersion",
                            "appVersion", reader)
                }
                12 -> {
                    platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform",
                            reader)
                }
                13 -> {
                    deviceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceName",
                            "deviceName", reader)
                }
                14 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "deviceId",
                            reader)
                }
                15 -> {
                    // Bits 15 to 17 belong to the three session-related optional strings, which
                    // are parameters 16 to 18.
                    authToken = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x8000.inv()
                }
                16 -> {
                    sessionId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10000.inv()
                }
                17 -> {
                    supportAccountId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x20000.inv()
                }
                18 -> {
                    // Null is rejected even though the variable is nullable, so the casts to Int
                    // in the direct branch cannot fail.
                    generalReconnectMin = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("generalReconnectMin",
                            "generalReconnectMin", reader)
                    mask = mask and 0x40000.inv()
                }
                19 -> {
                    generalReconnectMax = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("generalReconnectMax",
                            "generalReconnectMax", reader)
                    mask = mask and 0x80000.inv()
                }
                20 -> {
                    inCallReconnectMin = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("inCallReconnectMin",
                            "inCallReconnectMin", reader)
                    mask = mask and 0x100000.inv()
                }
                21 -> {
                    inCallReconnectMax = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("inCallReconnectMax",
                            "inCallReconnectMax", reader)
                    mask = mask and 0x200000.inv()
                }
            }
        }
        // Must run before the object is built, so that a malformed trailing structure fails here
        // and not after construction.
        reader.endObject()
        // -4161905 is -1 with exactly the eleven bits that the branches above clear. For example,
        // if loggingUrl is missing, bit 5 stays set, the comparison fails, and the reflective path
        // supplies the default.
        @Suppress("UNCHECKED_CAST")
        if (mask == -4161905) {
            // All parameters with defaults are set, invoke the constructor directly
            return NetworkConfiguration(
                baseUrl = baseUrl ?: throw Util.missingProperty("baseUrl", "baseUrl", reader),
                socketUrl = socketUrl ?: throw Util.missingProperty("socketUrl", "socketUrl", reader),
                httpUrl = httpUrl ?: throw Util.missingProperty("httpUrl", "httpUrl", reader),
                uploadUrl = uploadUrl ?: throw Util.missingProperty("uploadUrl", "uploadUrl", reader),
                httpRequestUrl = httpRequestUrl,
                loggingUrl = loggingUrl,
                appWebsiteUrl = appWebsiteUrl,
                privacyPolicyUrl = privacyPolicyUrl,
                bugReportEmail = bugReportEmail,
                language = language ?: throw Util.missingProperty("language", "language", reader),
                apiKey = apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader),
                appVersion = appVersion ?: throw Util.missingProperty("appVersion", "appVersion", reader),
                platform = platform ?: throw Util.missingProperty("platform", "platform", reader),
                deviceName = deviceName ?: throw Util.missingProperty("deviceName", "deviceName", reader),
                deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
                authToken = authToken,
                sessionId = sessionId,
                supportAccountId = supportAccountId,
                generalReconnectMin = generalReconnectMin as Int,
                generalReconnectMax = generalReconnectMax as Int,
                inCallReconnectMin = inCallReconnectMin as Int,
                inCallReconnectMax = inCallReconnectMax as Int
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<NetworkConfiguration> = this.constructorRef ?:
                    NetworkConfiguration::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The arguments follow the declared parameter order, then the mask, then a null in the
            // slot for Util.DEFAULT_CONSTRUCTOR_MARKER. Required fields are checked here in the
            // same way as in the direct branch, so a missing key fails before reflection runs.
            return localConstructor.newInstance(
                baseUrl ?: throw Util.missingProperty("baseUrl", "baseUrl", reader),
                socketUrl ?: throw Util.missingProperty("socketUrl", "socketUrl", reader),
                httpUrl ?: throw Util.missingProperty("httpUrl", "httpUrl", reader),
                uploadUrl ?: throw Util.missingProperty("uploadUrl", "uploadUrl", reader),
                httpRequestUrl,
                loggingUrl,
                appWebsiteUrl,
                privacyPolicyUrl,
                bugReportEmail,
                language ?: throw Util.missingProperty("language", "language", reader),
                apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader),
                appVersion ?: throw Util.missingProperty("appVersion", "appVersion", reader),
                platform ?: throw Util.missingProperty("platform", "platform", reader),
                deviceName ?: throw Util.missingProperty("deviceName", "deviceName", reader),
                deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
                authToken,
                sessionId,
                supportAccountId,
                generalReconnectMin,
                generalReconnectMax,
                inCallReconnectMin,
                inCallReconnectMax,
                mask,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    /**
     * Writes every property, required ones first in declaration order. Whether a null optional
     * string appears as a null value or is dropped together with its name depends on the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: NetworkConfiguration?) {
        // A null configuration is refused here; callers who need to write nulls wrap this adapter
        // with nullSafe(), which writes JSON null itself.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("baseUrl")
        // The names written here must match those in options, or a written object would not read
        // back into the same fields.
        stringAdapter.toJson(writer, value_.baseUrl)
        writer.name("socketUrl")
        stringAdapter.toJson(writer, value_.socketUrl)
        writer.name("httpUrl")
        stringAdapter.toJson(writer, value_.httpUrl)
        writer.name("uploadUrl")
        stringAdapter.toJson(writer, value_.uploadUrl)
        writer.name("httpRequestUrl")
        // Optional strings go through the nullable adapter, because stringAdapter may reject a
        // null value.
        nullableStringAdapter.toJson(writer, value_.httpRequestUrl)
        writer.name("loggingUrl")
        nullableStringAdapter.toJson(writer, value_.loggingUrl)
        writer.name("appWebsiteUrl")
        nullableStringAdapter.toJson(writer, value_.appWebsiteUrl)
        writer.name("privacyPolicyUrl")
        nullableStringAdapter.toJson(writer, value_.privacyPolicyUrl)
        writer.name("bugReportEmail")
        nullableStringAdapter.toJson(writer, value_.bugReportEmail)
        writer.name("language")
        // After the optional URLs come the required locale and client identity fields.
        stringAdapter.toJson(writer, value_.language)
        writer.name("apiKey")
        stringAdapter.toJson(writer, value_.apiKey)
        writer.name("appVersion")
        stringAdapter.toJson(writer, value_.appVersion)
        writer.name("platform")
        stringAdapter.toJson(writer, value_.platform)
        writer.name("deviceName")
        stringAdapter.toJson(writer, value_.deviceName)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("authToken")
        // Session credentials are written as they are, including authToken and sessionId; nothing
        // in this adapter masks or omits them.
        nullableStringAdapter.toJson(writer, value_.authToken)
        writer.name("sessionId")
        nullableStringAdapter.toJson(writer, value_.sessionId)
        writer.name("supportAccountId")
        nullableStringAdapter.toJson(writer, value_.supportAccountId)
        writer.name("generalReconnectMin")
        // The reconnect bounds are written as plain numbers; no check is made here that a minimum
        // does not exceed its maximum.
        intAdapter.toJson(writer, value_.generalReconnectMin)
        writer.name("generalReconnectMax")
        intAdapter.toJson(writer, value_.generalReconnectMax)
        writer.name("inCallReconnectMin")
        intAdapter.toJson(writer, value_.inCallReconnectMin)
        writer.name("inCallReconnectMax")
        intAdapter.toJson(writer, value_.inCallReconnectMax)
        // Closes the object that beginObject opened, leaving the writer ready for the caller's
        // next value.
        writer.endObject()
    }
}
