/*
 * Converts a ValidCode call between JSON and objects, using member adapters that are fetched once
 * from the Moshi instance when this adapter is built. fromJson accepts the six known names in any
 * order and requires params. It copies every other field onto the new object only when that field
 * was present. toJson always writes all six names.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import nexus.core.methods.EndpointError

class ValidCodeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ValidCode>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches in
     * fromJson must follow this order; for example "method" yields 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "params", "error", "id", "method", "result", "version",
    )

    private val paramsAdapter: JsonAdapter<ValidCode.Params> =
        moshi.adapter(ValidCode.Params::class.java, emptySet(), "params")

    private val endpointErrorAdapter: JsonAdapter<EndpointError> =
        moshi.adapter(EndpointError::class.java, emptySet(), "error")

    /**
     * One String adapter serves both id and method.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val responseAdapter: JsonAdapter<ValidCode.Response> =
        moshi.adapter(ValidCode.Response::class.java, emptySet(), "result")

    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java, emptySet(), "version")

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("ValidCode").append(')')
    }

    /**
     * Any known field given as JSON null fails at once with unexpectedNull rather than being
     * stored, and unknown names are skipped with their values; a missing params fails with
     * missingProperty only after the whole object has been read.
     */
    override fun fromJson(reader: JsonReader): ValidCode {
        var params: ValidCode.Params? = null
        var error: EndpointError? = null
        var id: String? = null
        var method: String? = null
        var result: ValidCode.Response? = null
        var version: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    params = paramsAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "params", "params", reader,
                    )
                }

                1 -> {
                    error = endpointErrorAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "error", "error", reader,
                    )
                }

                2 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                3 -> method = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "method", "method", reader,
                )

                4 -> result = responseAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "result", "result", reader,
                )

                5 -> version = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "version", "version", reader,
                )

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only params goes through the constructor; the other fields are set afterwards, and id,
        // method and version keep whatever the constructor gave them when the JSON omits them.
        return ValidCode(
            params = params ?: throw Util.missingProperty("params", "params", reader),
        ).apply {
            // error and result are assigned only when they were read, so they can stay unset on
            // the returned object, which toJson has to tolerate.
            if (error != null) this.error = error
            this.id = id ?: this.id
            this.method = method ?: this.method
            if (result != null) this.result = result
            this.version = version ?: this.version
        }
    }

    /**
     * Names are written in a fixed order whatever was present when reading, so reading a call and
     * writing it back adds null error and result members.
     */
    override fun toJson(writer: JsonWriter, value_: ValidCode?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("params")
        paramsAdapter.toJson(writer, value_.params)
        writer.name("error")
        // error and result stay unset until a reply has been read; an unset one is written as null.
        endpointErrorAdapter.toJson(writer, try { value_.error } catch (e: UninitializedPropertyAccessException) { null })
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("method")
        stringAdapter.toJson(writer, value_.method)
        writer.name("result")
        responseAdapter.toJson(writer, try { value_.result } catch (e: UninitializedPropertyAccessException) { null })
        writer.name("version")
        doubleAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
