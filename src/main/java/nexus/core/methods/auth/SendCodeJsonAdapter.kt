/*
 * Reads and writes a SendCode request envelope as a JSON object with the keys params, error, id,
 * method, result and version. fromJson collects each known key and requires params, then builds
 * the object from params alone. The other fields are set on it only when they were read, so id
 * keeps the random value from the init block and method and version keep their defaults. toJson
 * writes all six keys for any non-null value.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import nexus.core.methods.EndpointError

class SendCodeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SendCode>() {
  /**
   * Index order here, 0 to 5, must match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("params", "error", "id", "method",
      "result", "version")

  private val paramsAdapter: JsonAdapter<SendCode.Params> = moshi.adapter(SendCode.Params::class.java,
      emptySet(), "params")

  private val endpointErrorAdapter: JsonAdapter<EndpointError> =
      moshi.adapter(EndpointError::class.java, emptySet(), "error")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val responseAdapter: JsonAdapter<SendCode.Response> =
      moshi.adapter(SendCode.Response::class.java, emptySet(), "result")

  /**
   * Primitive double adapter, because version is never null.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "version")

  override fun toString(): String = "GeneratedJsonAdapter(${"SendCode"})"

  override fun fromJson(reader: JsonReader): SendCode {
    var params: SendCode.Params? = null
    var error: EndpointError? = null
    var id: String? = null
    var method: String? = null
    var result: SendCode.Response? = null
    var version: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Any known key given as an explicit JSON null throws; only a missing key leaves its local
        // null.
        0 -> params = paramsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params", "params",
            reader)
        1 -> error = endpointErrorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("error",
            "error", reader)
        2 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        3 -> method = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method", "method",
            reader)
        4 -> result = responseAdapter.fromJson(reader) ?: throw Util.unexpectedNull("result",
            "result", reader)
        5 -> version = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
            "version", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing params throws only after the whole object has been read.
    return SendCode(
        params = params ?: throw Util.missingProperty("params", "params", reader)
    ).apply {
      // A missing error or result leaves that lateinit property unset, and reading it before
      // assignment throws UninitializedPropertyAccessException.
      if (error != null) this.error = error
      // Example: input without id keeps the uppercase UUID from init, while input with "id":"A1"
      // replaces it.
      this.id = id ?: this.id
      this.method = method ?: this.method
      if (result != null) this.result = result
      this.version = version ?: this.version
    }
  }

  /**
   * A null SendCode throws instead of writing JSON null, so callers that need null must wrap the
   * adapter with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: SendCode?) {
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
