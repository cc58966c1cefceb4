/*
 * Reads and writes ReSendCode.Response as a JSON object with the keys codeId, waitTime, deviceName
 * and platform. fromJson records in a bit mask which of the three optional keys appeared. If all
 * three did, it calls the constructor directly; otherwise it calls the Kotlin default-argument
 * constructor, which it finds by reflection once and caches, so absent keys get the constructor's
 * defaults. toJson writes all four keys.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReSendCode_ResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ReSendCode.Response>() {
  /**
   * selectName maps these keys to 0 to 3 and any other key to -1; the branches in fromJson rely on
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("codeId", "waitTime", "deviceName",
      "platform")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "codeId")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "waitTime")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "deviceName")

  /**
   * Holds the constructor after the first reflective lookup; Volatile makes the stored reference
   * visible across threads.
   */
  @Volatile
  private var constructorRef: Constructor<ReSendCode.Response>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"ReSendCode.Response"})"

  override fun fromJson(reader: JsonReader): ReSendCode.Response {
    var codeId: String? = null
    var waitTime: Double? = null
    var deviceName: String? = null
    var platform: String? = null
    // Starts with every bit set; reading waitTime, deviceName or platform clears bit 1, 2 or 3. A
    // bit still set tells the defaults constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here, while a missing codeId is only caught after the
        // object ends.
        0 -> codeId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("codeId", "codeId",
            reader)
        1 -> {
          waitTime = nullableDoubleAdapter.fromJson(reader)
          // An explicit JSON null still clears the bit, so null is passed rather than the default.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          deviceName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          platform = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff1 is -1 with bits 1 to 3 cleared. Example: with only codeId and waitTime present
    // the mask is 0xfffffffd, so the reflective branch runs.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ReSendCode.Response(
          codeId = codeId ?: throw Util.missingProperty("codeId", "codeId", reader),
          waitTime = waitTime,
          deviceName = deviceName,
          platform = platform
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          ReSendCode.Response::class.java.getDeclaredConstructor(String::class.java,
          Double::class.javaObjectType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          codeId ?: throw Util.missingProperty("codeId", "codeId", reader),
          waitTime,
          deviceName,
          platform,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ReSendCode.Response?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("codeId")
    stringAdapter.toJson(writer, value_.codeId)
    writer.name("waitTime")
    nullableDoubleAdapter.toJson(writer, value_.waitTime)
    writer.name("deviceName")
    nullableStringAdapter.toJson(writer, value_.deviceName)
    writer.name("platform")
    nullableStringAdapter.toJson(writer, value_.platform)
    writer.endObject()
  }
}
