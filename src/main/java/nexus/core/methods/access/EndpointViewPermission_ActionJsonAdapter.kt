/*
 * Converts EndpointViewPermission.Action to and from a JSON object with one required key, name,
 * using a String adapter from the given Moshi instance. Decoding ignores unknown keys and fails on
 * a null or missing name; encoding rejects a null Action.
 */
package nexus.core.methods.access

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EndpointViewPermission_ActionJsonAdapter(moshi: Moshi) :
        JsonAdapter<EndpointViewPermission.Action>() {

    private val options: JsonReader.Options = JsonReader.Options.of("name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    override fun toString(): String {
        // 51 is the exact length: 21 for GeneratedJsonAdapter(, 29 for the nested class name, 1
        // for the closing parenthesis.
        return buildString(51) {
            append("GeneratedJsonAdapter(").append("EndpointViewPermission.Action").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): EndpointViewPermission.Action {
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Only index 0 exists; any other key yields -1 and its value is skipped, so
            // {"name":"x","extra":1} decodes to an Action named x.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("name", "name", reader)
                }
            }
        }
        reader.endObject()
        return EndpointViewPermission.Action(
                name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EndpointViewPermission.Action?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
