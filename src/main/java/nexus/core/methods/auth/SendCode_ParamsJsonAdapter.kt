/*
 * Converts SendCode.Params to and from a JSON object with the keys phoneNumber and email, both
 * nullable strings handled by one shared string adapter. While reading, a bitmask records which
 * keys appeared. When both keys appeared, the plain constructor is called. Otherwise a constructor
 * found by reflection receives the mask and supplies parameter defaults for the missing keys, and
 * that constructor is looked up once and cached.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SendCode_ParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SendCode.Params>() {
    private val options: JsonReader.Options = JsonReader.Options.of("phoneNumber",
            "email")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "phoneNumber")

    @Volatile
    private var constructorRef: Constructor<SendCode.Params>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("SendCode.Params").append(')')
    }

    override fun fromJson(reader: JsonReader): SendCode.Params {
        // Every bit starts set. Bit 0 is cleared when phoneNumber is read and bit 1 when email is
        // read, even if the JSON value is null, so an explicit null is treated as present and is
        // not replaced by a default.
        var mask0 = -1
        var phoneNumber: String? = null
        var email: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields never
                    // fail the read.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    phoneNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc is -1 with bits 0 and 1 cleared, so only an object containing both keys takes
        // the direct path. For {"email":"a"} the mask is 0xfffffffd, which differs, so the
        // reflected constructor supplies the default for phoneNumber.
        if (mask0 == 0xfffffffc.toInt()) {
            return SendCode.Params(phoneNumber, email)
        } else {
            // The cache is volatile, so concurrent first reads may each run the lookup, but each
            // stores an equivalent constructor.
            val localConstructor: Constructor<SendCode.Params> = this.constructorRef ?:
                SendCode.Params::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The trailing null fills the marker parameter, and the set bits in mask0 tell the
            // constructor which arguments to replace with defaults.
            return localConstructor.newInstance(phoneNumber, email, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: SendCode.Params?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("phoneNumber")
        nullableStringAdapter.toJson(writer, value_.phoneNumber)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.endObject()
    }
}
