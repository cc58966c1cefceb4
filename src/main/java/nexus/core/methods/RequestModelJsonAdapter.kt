/*
 * Reads and writes a RequestModel as a JSON object with the keys id, version, method and params.
 * The constructor picks one adapter per property, and takes the params adapter from the single
 * type argument it is given. fromJson streams the object key by key into local variables and
 * builds the model only after the closing brace. toJson writes all four keys in a fixed order.
 */
package nexus.core.methods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

/**
 * JsonAdapter for JsonClass [RequestModel] for *de/serializing* the model [RequestModel] into *object-form*.
 * */

public class RequestModelJsonAdapter<Params : NetworkObject>(
    moshi: Moshi,
    types: Array<Type>,
) : JsonAdapter<RequestModel<Params>>() {
    /**
     * The order of names here fixes the index that selectName returns in fromJson: 0 is id, 1 is
     * version, 2 is method and 3 is params.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "version", "method", "params")

    /**
     * id and method share this adapter; the last argument is only the property name Moshi reports
     * if it cannot find an adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "id",
    )

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(
        Double::class.javaPrimitiveType,
        emptySet(),
        "version",
    )

    /**
     * types holds the type arguments of the requested RequestModel type, so for RequestModel<X> it
     * is [X]; any other count makes construction fail before any JSON is read.
     */
    private val paramsNetworkObjectAdapter: JsonAdapter<Params> = if (types.size == 1) {
        moshi.adapter(types[0], emptySet(), "params")
    } else {
        throw IllegalArgumentException(
            "TypeVariable mismatch: Expecting ${1} type for generic type variables [Params], but received ${types.size}",
        )
    }

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("RequestModel").append(')')
    }

    override fun fromJson(reader: JsonReader): RequestModel<Params> {
        var id: String? = null
        var version: Double? = null
        var method: String? = null
        var params: Params? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A JSON null for any key fails at once through unexpectedNull, while a key that never
            // appears fails only after endObject through missingProperty; a repeated key keeps its
            // last value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)

                1 ->
                    version = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("version", "version", reader)

                2 -> method = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method", "method", reader)

                3 ->
                    params = paramsNetworkObjectAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "params",
                        "params",
                        reader,
                    )
            }
        }
        reader.endObject()
        return RequestModel<Params>(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader),
            method = method ?: throw Util.missingProperty("method", "method", reader),
            params = params ?: throw Util.missingProperty("params", "params", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: RequestModel<Params>?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("version")
        doubleAdapter.toJson(writer, value_.version)
        writer.name("method")
        stringAdapter.toJson(writer, value_.method)
        writer.name("params")
        paramsNetworkObjectAdapter.toJson(writer, value_.params)
        writer.endObject()
    }
}
