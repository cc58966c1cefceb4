/*
 * Converts SignIn objects to and from JSON with Moshi, using one adapter per field type built once
 * in the constructor; the same string adapter serves both id and method. fromJson matches each key
 * against a fixed name list and hands its value to the matching adapter. It then builds a SignIn
 * from params and overlays whichever other fields were read. toJson writes all six fields in a
 * fixed order, and an unset error or result is written as null.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import nexus.core.methods.EndpointError

class SignInJsonAdapter(moshi: Moshi) : JsonAdapter<SignIn>() {
    /**
     * The index of each name here must match the when branches in fromJson: 0 is params, 1 is
     * error, and so on up to 5 for version. Reordering this list without changing those branches
     * would put values into the wrong fields.
     */
    private val options = JsonReader.Options.of("params", "error", "id", "method", "result", "version")
    private val paramsAdapter = moshi.adapter<SignIn.Params>(SignIn.Params::class.java, emptySet(), "params")
    private val endpointErrorAdapter = moshi.adapter<EndpointError>(EndpointError::class.java, emptySet(), "error")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")
    private val responseAdapter = moshi.adapter<SignIn.Response>(SignIn.Response::class.java, emptySet(), "result")
    private val doubleAdapter = moshi.adapter<Double>(Double::class.java, emptySet(), "version")

    override fun toString(): String {
        val sb = StringBuilder(28)
        sb.append("GeneratedJsonAdapter(").append("SignIn").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): SignIn {
        var paramsNullable = null as SignIn.Params?
        var errorNullable = null as EndpointError?
        var idNullable = null as String?
        var methodNullable = null as String?
        var resultNullable = null as SignIn.Response?
        var versionNullable = null as Double?
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options, so unknown keys are skipped with
            // their values instead of failing the parse.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // Each branch throws when the value is an explicit JSON null, so a key that is
                // present but null fails, while an absent key is allowed.
                0 ->
                    paramsNullable = paramsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params", "params", reader)

                1 ->
                    errorNullable = endpointErrorAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "error",
                        "error",
                        reader
                    )

                2 ->
                    idNullable = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)

                3 -> methodNullable = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "method",
                    "method",
                    reader
                )

                4 -> resultNullable = responseAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "result",
                    "result",
                    reader
                )

                5 ->
                    versionNullable = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version", reader)
            }
        }
        reader.endObject()
        // Only params is required and a missing one throws; for id, method and version, an absent
        // key keeps the value the SignIn constructor already set, for example the generated id.
        val paramsLocal = paramsNullable ?: throw Util.missingProperty("params", "params", reader)
        val result = SignIn(paramsLocal)
        // error and result are assigned only when read, so they stay unset otherwise.
        if (errorNullable != null) result.error = errorNullable
        result.id = idNullable ?: result.id
        result.method = methodNullable ?: result.method
        if (resultNullable != null) result.result = resultNullable
        result.version = versionNullable ?: result.version
        return result
    }

    override fun toJson(writer: JsonWriter, value: SignIn?) {
        // This adapter rejects null; writing a nullable SignIn requires the nullSafe wrapper.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("params")
        paramsAdapter.toJson(writer, value.params)
        writer.name("error")
        // error and result stay unset until a reply has been read; an unset one is written as null.
        endpointErrorAdapter.toJson(writer, try { value.error } catch (e: UninitializedPropertyAccessException) { null })
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("method")
        stringAdapter.toJson(writer, value.method)
        writer.name("result")
        responseAdapter.toJson(writer, try { value.result } catch (e: UninitializedPropertyAccessException) { null })
        writer.name("version")
        doubleAdapter.toJson(writer, value.version)
        writer.endObject()
    }
}
