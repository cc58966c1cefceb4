/*
 * Converts EmptyObject to and from JSON. Reading accepts any JSON object and discards its members.
 * Writing always emits an empty object.
 */
package nexus.core.methods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * A moshi json adapter generated for serializing Empty Object instances.
 */
@Suppress("ALL")
class EmptyObjectJsonAdapter(moshi: Moshi) : JsonAdapter<EmptyObject>() {
    /**
     * No names are registered, so selectName returns -1 for every key and each member is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of()

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("EmptyObject").append(')')
    }

    override fun fromJson(reader: JsonReader): EmptyObject? {
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A new instance is returned even when the input object had members.
        return EmptyObject()
    }

    override fun toJson(writer: JsonWriter, value_: EmptyObject?) {
        // A null value throws here; to write nullable values, wrap the adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.endObject()
    }
}
