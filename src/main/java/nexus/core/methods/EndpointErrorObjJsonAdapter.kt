/*
 * Reads and writes EndpointErrorObj as JSON. fromJson collects each known field into a local and
 * records in a bit mask which defaulted parameters were present. If all of them were present, it
 * calls the primary constructor. Otherwise it calls a cached reflective default-argument
 * constructor that fills the missing fields with their defaults. toJson writes all six fields in a
 * fixed order. The names in options share indices with the when branches, so the two must change
 * together.
 */
package nexus.core.methods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/*
 * A moshi json adapter generated for serializing Endpoint Error Object instances.
 */
@Suppress("ALL")
class EndpointErrorObjJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointErrorObj>() {

    /**
     * The order sets the index that selectName returns: id is 0 and documentationLinks is 5.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "reason", "identifier", "possibleCauses", "suggestedFixes", "documentationLinks"
            )
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "reason")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "identifier")
    /**
     * One adapter serves all three string-array fields.
     */
    private val arrayOfStringAdapter: JsonAdapter<Array<String>> =
        moshi.adapter(Types.arrayOf(String::class.java), emptySet(), "possibleCauses")

    /**
     * Cached after the first lookup. Volatile makes the stored reference visible across threads,
     * and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<EndpointErrorObj>? = null

    override fun toString(): String = buildString(38) {
         append("GeneratedJsonAdapter(").append("EndpointErrorObj").append(')') }

    override fun fromJson(reader: JsonReader): EndpointErrorObj? {
        var id: Int? = null
        var reason: String? = null
        var identifier: String? = null
        var possibleCauses: Array<String>? = null
        var suggestedFixes: Array<String>? = null
        var documentationLinks: Array<String>? = null
        // All bits start set. Bits 2 to 5 stand for identifier through documentationLinks, the
        // parameters with defaults, and each bit is cleared once its field is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields don't
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for id or reason throws unexpectedNull. These two fields have no
                    // defaults, so they have no mask bit.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                        "id", reader)
                }
                1 ->
                    reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reason",
                        "reason", reader)
                2 -> {
                    identifier = nullableStringAdapter.fromJson(reader)
                    // An explicit null still clears the bit, so the null that was read is kept
                    // instead of the default.
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    // The arrays may be absent, but a JSON null throws.
                    possibleCauses = arrayOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("possibleCauses", "possibleCauses", reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    suggestedFixes = arrayOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("suggestedFixes", "suggestedFixes", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    documentationLinks = arrayOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("documentationLinks", "documentationLinks", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
            }
        }
        reader.endObject()
        // 0x3C covers bits 2 to 5, so equality means all four defaulted fields appeared. For
        // example, input with only id and reason leaves mask0 at -1, which is unequal, so the
        // default path runs.
        if (mask0 == 0x0000003C.inv()) {
            @Suppress("UNCHECKED_CAST")
            return EndpointErrorObj(
                id ?: throw Util.missingProperty("id", "id", reader),
                reason ?: throw Util.missingProperty("reason", "reason", reader),
                identifier,
                possibleCauses as Array<String>,
                suggestedFixes as Array<String>,
                documentationLinks as Array<String>,
            )
        }
        // The signature is the six parameters plus the Int mask and the marker, matching the
        // synthetic default-argument constructor.
        val localConstructor: Constructor<EndpointErrorObj> = this.constructorRef ?: EndpointErrorObj::class.java.getDeclaredConstructor(
            Int::class.java, String::class.java, String::class.java, Array<String>::class.java,
            Array<String>::class.java, Array<String>::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // If input held only id, reason and identifier, mask0 is -1 with bit 2 cleared. Bits 3 to
        // 5 stay set, so those three arrays get their empty defaults. A missing id or reason still
        // throws missingProperty.
        @Suppress("UNCHECKED_CAST")
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            reason ?: throw Util.missingProperty("reason", "reason", reader),
            identifier,
            possibleCauses,
            suggestedFixes,
            documentationLinks,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: EndpointErrorObj?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("reason")
        stringAdapter.toJson(writer, value_.reason)
        writer.name("identifier")
        nullableStringAdapter.toJson(writer, value_.identifier)
        writer.name("possibleCauses")
        arrayOfStringAdapter.toJson(writer, value_.possibleCauses)
        writer.name("suggestedFixes")
        arrayOfStringAdapter.toJson(writer, value_.suggestedFixes)
        writer.name("documentationLinks")
        arrayOfStringAdapter.toJson(writer, value_.documentationLinks)
        writer.endObject()
    }
}
