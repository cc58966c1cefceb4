/*
 * Converts DeleteAllContacts requests to and from JSON objects with the Moshi library. Adapters
 * for the nested types come from the supplied Moshi once, at construction, and are reused on every
 * call. fromJson matches each key against a fixed table of names and collects the values in
 * locals. It then builds the object from params and copies onto it only the other values that were
 * present. toJson writes the same six keys back in a fixed order.
 */
package nexus.contact.methods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import nexus.core.methods.EndpointError

internal class DeleteAllContactsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeleteAllContacts>() {
    /**
     * The position of each name is the index selectName returns, so params is 0 and version is 5;
     * the when branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("params",
            "error", "id", "method", "result", "version")

    private val paramsAdapter: JsonAdapter<DeleteAllContacts.Params> =
            moshi.adapter(DeleteAllContacts.Params::class.java, emptySet(), "params")

    private val endpointErrorAdapter: JsonAdapter<EndpointError> =
            moshi.adapter(EndpointError::class.java, emptySet(), "error")

    /**
     * Serves both id and method, since both hold strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    private val responseAdapter: JsonAdapter<DeleteAllContacts.Response> =
            moshi.adapter(DeleteAllContacts.Response::class.java, emptySet(), "result")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
            emptySet(), "version")

    /**
     * The capacity 39 is the exact output length: 21 characters for the prefix, 17 for the type
     * name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("DeleteAllContacts").append(')')
    }

    override fun fromJson(reader: JsonReader): DeleteAllContacts {
        var `params`: DeleteAllContacts.Params? = null
        var error: EndpointError? = null
        var id: String? = null
        var method: String? = null
        var result: DeleteAllContacts.Response? = null
        var version: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a JSON null value throws here rather than being
                // treated as absent, so {"params": null} fails before the object is built.
                0 -> `params` = paramsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("params", "params", reader)
                1 -> error = endpointErrorAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("error", "error", reader)
                2 -> id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)
                3 -> method = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("method", "method", reader)
                4 -> result = responseAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("result", "result", reader)
                5 -> version = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("version", "version", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // params is the only value the constructor needs, so this check runs only after the whole
        // object is consumed; input such as {"id":"A"} reads to the end and then throws
        // missingProperty.
        val result_ = DeleteAllContacts(
                `params` ?: throw Util.missingProperty("params", "params", reader)
        )
        // Properties absent from the JSON keep the values the object already holds
        if (error != null) result_.error = error
        result_.id = id ?: result_.id
        result_.method = method ?: result_.method
        if (result != null) result_.result = result
        result_.version = version ?: result_.version
        return result_
    }

    /**
     * All six keys are written, whether or not they were present when read. An error or result not
     * yet assigned is written as null, so its key is left out unless nulls are serialized.
     */
    override fun toJson(writer: JsonWriter, value_: DeleteAllContacts?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("params")
        paramsAdapter.toJson(writer, value_.params)
        writer.name("error")
        // A lateinit error that was never assigned throws on access, and catching that turns it
        // into null; an outgoing request that has no error yet can still be written.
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
