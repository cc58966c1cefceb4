/*
 * Converts SendCode.Response to and from a JSON object with a required string codeId, a nullable
 * number waitTime, and nullable strings deviceName and platform. Unknown keys are skipped, and a
 * bitmask records which of the three optional keys were read so that missing ones can take their
 * constructor defaults. When all optional keys are present the constructor is called directly;
 * otherwise a reflected constructor, cached in a volatile field, receives the mask. In both paths
 * codeId must be present and non-null, or reading throws.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SendCode_ResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SendCode.Response>() {
    private val options: JsonReader.Options = JsonReader.Options.of("codeId", "waitTime",
            "deviceName", "platform")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "codeId")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "waitTime")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "deviceName")

    @Volatile
    private var constructorRef: Constructor<SendCode.Response>? = null

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("SendCode.Response").append(')')
    }

    override fun fromJson(reader: JsonReader): SendCode.Response {
        // Bits 1 to 3 map to waitTime, deviceName and platform. Bit 0 is never cleared because
        // codeId is required and takes no default.
        var mask0 = -1
        var codeId: String? = null
        var waitTime: Double? = null
        var deviceName: String? = null
        var platform: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    codeId = stringAdapter.fromJson(reader)
                    // A JSON null for codeId fails here with an unexpected-null error, which is
                    // separate from the missing-property error raised after the loop when the key
                    // never appears.
                    if (codeId == null) {
                        throw Util.unexpectedNull("codeId", "codeId", reader)
                    }
                }
                1 -> {
                    waitTime = nullableDoubleAdapter.fromJson(reader)
                    // An explicit null still clears the bit, so a null waitTime stays null instead
                    // of taking its default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    deviceName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    platform = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff1 is -1 with bits 1, 2 and 3 cleared. For {"codeId":"x","waitTime":30} only bit
        // 1 is cleared, giving 0xfffffffd, so the reflected constructor supplies defaults for
        // deviceName and platform.
        if (mask0 == 0xfffffff1.toInt()) {
            return SendCode.Response(
                codeId = codeId ?: throw Util.missingProperty("codeId", "codeId", reader),
                waitTime = waitTime,
                deviceName = deviceName,
                platform = platform
            )
        } else {
            // The parameter types must match the constructor exactly: Double as the boxed type for
            // the nullable waitTime, then the int mask and the marker.
            val localConstructor: Constructor<SendCode.Response> = this.constructorRef ?:
                SendCode.Response::class.java.getDeclaredConstructor(String::class.java,
                Double::class.javaObjectType, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // codeId is checked again here because the key may never have appeared; the trailing
            // null fills the marker parameter.
            return localConstructor.newInstance(
                codeId ?: throw Util.missingProperty("codeId", "codeId", reader),
                waitTime, deviceName, platform, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: SendCode.Response?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("codeId")
        stringAdapter.toJson(writer, value_.codeId)
        writer.name("waitTime")
        // Null optional values are passed to the nullable adapters. Whether their keys appear in
        // the output depends on the writer's null-serialization setting.
        nullableDoubleAdapter.toJson(writer, value_.waitTime)
        writer.name("deviceName")
        nullableStringAdapter.toJson(writer, value_.deviceName)
        writer.name("platform")
        nullableStringAdapter.toJson(writer, value_.platform)
        writer.endObject()
    }
}
