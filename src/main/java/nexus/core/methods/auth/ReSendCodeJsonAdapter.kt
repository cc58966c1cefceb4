/*
 * Converts a ReSendCode request to and from a JSON object keyed params, error, id, method, result
 * and version. Reading stores each known key in a nullable local, rejects explicit nulls, skips
 * unknown keys and requires params. The request is then built from params, and any other values
 * that were found replace its defaults. Writing always emits all six keys, and nested params go
 * through the Params adapter that Moshi supplies.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import nexus.core.methods.EndpointError

class ReSendCodeJsonAdapter(moshi: Moshi) : JsonAdapter<ReSendCode>() {
	/**
	 * The position of each name here is the case number that selectName returns in fromJson, so
	 * reordering this list means reordering the when branches to match.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("params", "error", "id", "method", "result",
			"version")
	private val paramsAdapter: JsonAdapter<ReSendCode.Params> = moshi.adapter(ReSendCode.Params::class.java, emptySet(), "params")
	private val endpointErrorAdapter: JsonAdapter<EndpointError> = moshi.adapter(EndpointError::class.java, emptySet(), "error")
	/**
	 * This one String adapter serves both id and method.
	 */
	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
	private val responseAdapter: JsonAdapter<ReSendCode.Response> = moshi.adapter(ReSendCode.Response::class.java, emptySet(), "result")
	private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "version")

	override fun toString(): String {
		val sb = StringBuilder(32)
		sb.append("GeneratedJsonAdapter(").append("ReSendCode").append(')')
		return sb.toString()
	}

	override fun fromJson(reader: JsonReader): ReSendCode {
		var params: ReSendCode.Params? = null
		var error: EndpointError? = null
		var id: String? = null
		var method: String? = null
		var result: ReSendCode.Response? = null
		var version: Double? = null

		reader.beginObject()
		while (reader.hasNext()) {
			// selectName returns -1 for a key not in options, so input such as {"extra":1} reaches
			// the skip branch and is ignored.
			when (reader.selectName(options)) {
				0 -> {
					params = paramsAdapter.fromJson(reader)
					if (params == null) {
						// An explicit JSON null fails here at once, while an absent params key
						// fails only after the loop.
						throw Util.unexpectedNull("params", "params", reader)
					}
				}
				1 -> {
					error = endpointErrorAdapter.fromJson(reader)
					if (error == null) {
						throw Util.unexpectedNull("error", "error", reader)
					}
				}
				2 -> {
					id = stringAdapter.fromJson(reader)
					if (id == null) {
						throw Util.unexpectedNull("id", "id", reader)
					}
				}
				3 -> {
					method = stringAdapter.fromJson(reader)
					if (method == null) {
						throw Util.unexpectedNull("method", "method", reader)
					}
				}
				4 -> {
					result = responseAdapter.fromJson(reader)
					if (result == null) {
						throw Util.unexpectedNull("result", "result", reader)
					}
				}
				5 -> {
					version = doubleAdapter.fromJson(reader)
					if (version == null) {
						throw Util.unexpectedNull("version", "version", reader)
					}
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// params is the only required key. For example, a reply without version keeps the
		// constructor's 1.0, and one without id keeps the random UUID.
		if (params == null) {
			throw Util.missingProperty("params", "params", reader)
		}

		val endPoint = ReSendCode(params)
		// error and result are assigned only when present, so a missing key leaves the property
		// uninitialized rather than null.
		if (error != null) endPoint.error = error
		endPoint.id = id ?: endPoint.id
		endPoint.method = method ?: endPoint.method
		if (result != null) endPoint.result = result
		endPoint.version = version ?: endPoint.version

		return endPoint
	}

	override fun toJson(writer: JsonWriter, value: ReSendCode?) {
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}

		// The six keys are written in this fixed order.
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
