/*
 * Converts EndpointViewPermission to and from JSON with Moshi, delegating each value to adapters
 * obtained from the given Moshi instance. fromJson reads keys in any order into nullable locals,
 * then checks that each is present and builds the object; toJson writes all seven keys in a fixed
 * order. Only parentId has a default, so a bit mask records whether it was seen and picks the
 * constructor.
 */
package nexus.core.methods.access

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EndpointViewPermissionJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointViewPermission>() {

    /**
     * Key order here fixes the indexes selectName returns, which the when branches in fromJson
     * rely on, so reordering one requires reordering the other.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "parentId",
            "name", "description", "depth", "order", "allowedActions")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "parentId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    private val listOfActionAdapter: JsonAdapter<List<EndpointViewPermission.Action>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            EndpointViewPermission.Action::class.java), emptySet(), "allowedActions")

    @Volatile
    private var constructorRef: Constructor<EndpointViewPermission>? = null

    override fun toString(): String {
        // 44 is the exact length of the result: 21 for GeneratedJsonAdapter(, 22 for the class
        // name, 1 for the closing parenthesis.
        return buildString(44) {
            append("GeneratedJsonAdapter(").append("EndpointViewPermission").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): EndpointViewPermission {
        var id: Int? = null
        var parentId: Int? = null
        var name: String? = null
        var description: String? = null
        var depth: Int? = null
        var order: Int? = null
        var allowedActions: List<EndpointViewPermission.Action>? = null
        // Bit i set means constructor parameter i takes its default; starting at -1 sets every
        // bit, and only bit 1 (parentId, value 2) is ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped with their values; a repeated known key
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required field fails here with unexpectedNull, distinct
                    // from the missingProperty error raised later for an absent key.
                    id = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    parentId = nullableIntAdapter.fromJson(reader)
                    // Cleared even when the value is null, so an explicit null is passed through
                    // while an absent key falls back to the default.
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("name", "name", reader)
                }
                3 -> {
                    description = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("description", "description", reader)
                }
                4 -> {
                    depth = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("depth", "depth", reader)
                }
                5 -> {
                    order = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("order", "order", reader)
                }
                6 -> {
                    allowedActions = listOfActionAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("allowedActions", "allowedActions",
                                    reader)
                }
            }
        }
        reader.endObject()
        // -1 with bit 1 cleared is -3, meaning parentId was present, so the primary constructor is
        // called without any defaults.
        if (mask0 == -3) {
            return EndpointViewPermission(
                    id = id ?: throw Util.missingProperty("id", "id", reader),
                    parentId = parentId,
                    name = name ?: throw Util.missingProperty("name", "name", reader),
                    description = description ?: throw Util.missingProperty("description",
                            "description", reader),
                    depth = depth ?: throw Util.missingProperty("depth", "depth", reader),
                    order = order ?: throw Util.missingProperty("order", "order", reader),
                    allowedActions = allowedActions ?: throw Util.missingProperty("allowedActions",
                            "allowedActions", reader)
            )
        } else {
            // The synthetic constructor takes the seven properties, then the mask and a marker;
            // this parameter list must match the data class exactly or the lookup throws.
            val localConstructor: Constructor<EndpointViewPermission> = this.constructorRef ?:
                    EndpointViewPermission::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType, Int::class.javaObjectType,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Example: for JSON lacking parentId, mask0 is still -1, so bit 1 tells the
            // constructor to use parentId's default of null; the trailing null fills the marker
            // slot.
            return localConstructor.newInstance(
                    id ?: throw Util.missingProperty("id", "id", reader),
                    parentId,
                    name ?: throw Util.missingProperty("name", "name", reader),
                    description ?: throw Util.missingProperty("description", "description",
                            reader),
                    depth ?: throw Util.missingProperty("depth", "depth", reader),
                    order ?: throw Util.missingProperty("order", "order", reader),
                   allowedActions ?: throw Util.missingProperty("allowedActions",
                            "allowedActions", reader),
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: EndpointViewPermission?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("parentId")
        nullableIntAdapter.toJson(writer, value_.parentId)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("depth")
        intAdapter.toJson(writer, value_.depth)
        writer.name("order")
        intAdapter.toJson(writer, value_.order)
        writer.name("allowedActions")
        listOfActionAdapter.toJson(writer, value_.allowedActions)
        writer.endObject()
    }
}
