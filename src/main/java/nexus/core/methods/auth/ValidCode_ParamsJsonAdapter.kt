/*
 * Converts ValidCode.Params between JSON and objects. codeId and code are required non-null
 * strings, while phoneNumber and email may be null or absent. A bit mask records which of those
 * two optional names appeared. When both appeared the primary constructor is called directly;
 * otherwise Kotlin's default-argument constructor, looked up by reflection and cached, lets each
 * absent field take its parameter default.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ValidCode_ParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ValidCode.Params>() {
    /**
     * Order matters: the index selectName returns picks the when branch, so phoneNumber is 0 and
     * code is 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "phoneNumber", "email", "codeId", "code",
    )

    /**
     * Accepts JSON null, so phoneNumber and email may be explicitly null, unlike codeId and code.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "phoneNumber")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "codeId")

    @Volatile
    private var constructorRef: Constructor<ValidCode.Params>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ValidCode.Params").append(')')
    }

    override fun fromJson(reader: JsonReader): ValidCode.Params {
        var phoneNumber: String? = null
        var email: String? = null
        var codeId: String? = null
        var code: String? = null
        // Starts with every bit set; bit 0 is cleared when phoneNumber is read and bit 1 when
        // email is read, even if the value read is null, and a bit left set tells the
        // default-argument constructor to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    phoneNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> codeId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "codeId", "codeId", reader,
                )

                3 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "code", "code", reader,
                )

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc means bits 0 and 1 are both clear, so both optional names were present; with
        // only email present mask0 is 0xfffffffd, bit 0 is still set, and the else path runs so
        // phoneNumber takes its default.
        if (mask0 == 0xfffffffc.toInt()) {
            return ValidCode.Params(
                phoneNumber = phoneNumber,
                email = email,
                codeId = codeId ?: throw Util.missingProperty("codeId", "codeId", reader),
                code = code ?: throw Util.missingProperty("code", "code", reader),
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<ValidCode.Params>? = constructorRef
            if (localConstructor == null) {
                // The signature is the four parameters plus the int mask and the marker type
                // Kotlin appends to default-argument constructors; the lookup fails if it does not
                // match the class.
                localConstructor = ValidCode.Params::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            }
            // The trailing null fills the marker parameter; codeId and code are still checked
            // while the arguments are evaluated, so a missing one throws before any instance is
            // created.
            return localConstructor.newInstance(
                phoneNumber,
                email,
                codeId ?: throw Util.missingProperty("codeId", "codeId", reader),
                code ?: throw Util.missingProperty("code", "code", reader),
                mask0,
                null,
            )
        }
    }

    /**
     * Writes all four names every time, with phoneNumber and email as null when they have no
     * value, so an absent field and an explicit null look the same in the output.
     */
    override fun toJson(writer: JsonWriter, value_: ValidCode.Params?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("phoneNumber")
        nullableStringAdapter.toJson(writer, value_.phoneNumber)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("codeId")
        stringAdapter.toJson(writer, value_.codeId)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.endObject()
    }
}
