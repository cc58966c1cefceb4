/*
 * Converts ReSendCode.Params to and from a JSON object with phoneNumber, codeId and sms. All three
 * are required: an explicit null fails at once, and a missing key fails when the object is built
 * after the loop. Unknown keys are skipped, and writing emits the three keys in this order.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ReSendCode_ParamsJsonAdapter(moshi: Moshi) : JsonAdapter<ReSendCode.Params>() {
	/**
	 * Each name's position is the case number handled in fromJson, with 0 for phoneNumber, 1 for
	 * codeId and 2 for sms.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("phoneNumber", "codeId", "sms")
	/**
	 * This one String adapter reads and writes both phoneNumber and codeId.
	 */
	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "phoneNumber")
	private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "sms")

	override fun toString(): String {
		val sb = StringBuilder(39)
		sb.append("GeneratedJsonAdapter(").append("ReSendCode.Params").append(')')
		return sb.toString()
	}

	override fun fromJson(reader: JsonReader): ReSendCode.Params {
		var phoneNumber: String? = null
		var codeId: String? = null
		var sms: Boolean? = null

		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> {
					phoneNumber = stringAdapter.fromJson(reader)
					if (phoneNumber == null) {
						throw Util.unexpectedNull("phoneNumber", "phoneNumber", reader)
					}
				}
				1 -> {
					codeId = stringAdapter.fromJson(reader)
					if (codeId == null) {
						throw Util.unexpectedNull("codeId", "codeId", reader)
					}
				}
				2 -> {
					sms = booleanAdapter.fromJson(reader)
					if (sms == null) {
						throw Util.unexpectedNull("sms", "sms", reader)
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

		// The elvis throws run in argument order, so when both phoneNumber and sms are missing the
		// error names phoneNumber.
		var result = ReSendCode.Params(
				phoneNumber = phoneNumber ?: throw Util.missingProperty("phoneNumber", "phoneNumber", reader),
				codeId = codeId ?: throw Util.missingProperty("codeId", "codeId", reader),
				sms = sms ?: throw Util.missingProperty("sms", "sms", reader)
		)

		return result
	}

	override fun toJson(writer: JsonWriter, value: ReSendCode.Params?) {
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}

		writer.beginObject()
		writer.name("phoneNumber")
		stringAdapter.toJson(writer, value.phoneNumber)
		writer.name("codeId")
		stringAdapter.toJson(writer, value.codeId)
		writer.name("sms")
		booleanAdapter.toJson(writer, value.sms)
		writer.endObject()
	}
}
