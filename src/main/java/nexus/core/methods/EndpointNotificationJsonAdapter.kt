/*
 * Moshi adapter for the generic EndpointNotification, with the Params type resolved from the types
 * Moshi passes in. fromJson reads each known key into a local, skips unknown keys and rejects a
 * null method, params or version. It then creates a default notification and overlays only the
 * fields that appeared. toJson writes all four fields in a fixed order.
 */
package nexus.core.methods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class EndpointNotificationJsonAdapter<Params : NetworkObject>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<EndpointNotification<Params>>() {
  /**
   * Moshi passes one resolved Type per type variable; exactly one is needed, because types[0]
   * picks the params adapter below.
   */
  init {
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting " + 1 + " type for generic type variables [" +
          "Params" + "], but received " + types.size
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("id", "method", "params",
      "version")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "method")

  private val paramsNetworkObjectAdapter: JsonAdapter<Params> = moshi.adapter(types[0], emptySet(),
      "params")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      emptySet(), "version")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("EndpointNotification").append(')')
  }

  override fun fromJson(reader: JsonReader): EndpointNotification<Params> {
    var id: String? = null
    // Records whether "id" appeared, since a JSON null and a missing id both leave the local null.
    var idSet = false
    var method: String? = null
    var params: Params? = null
    var version: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            id = nullableStringAdapter.fromJson(reader)
            idSet = true
        }

        1 -> {
            method = stringAdapter.fromJson(reader)
            if (method == null) {
                throw Util.unexpectedNull("method", "method", reader)
            }
        }

        2 -> {
            params = paramsNetworkObjectAdapter.fromJson(reader)
            if (params == null) {
                throw Util.unexpectedNull("params", "params", reader)
            }
        }

        3 -> {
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
      // Missing keys keep the constructor defaults. For example, {"method":"ping","params":{}}
      // yields version API_VERSION (1.0) and id null, while an explicit "id":null also ends as
      // null, but through the assignment.
      return EndpointNotification<Params>().apply {
          if (idSet) {
              this.id = id
          }
          this.method = method ?: this.method
          this.params = params ?: this.params
          this.version = version ?: this.version
      }
  }

  override fun toJson(writer: JsonWriter, value_: EndpointNotification<Params>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)

    writer.name("method")
    stringAdapter.toJson(writer, value_.method)

    writer.name("params")
    // This reads the lateinit params, so a notification whose params were never set throws here.
    paramsNetworkObjectAdapter.toJson(writer, value_.params)

    writer.name("version")
    doubleAdapter.toJson(writer, value_.version)

    writer.endObject()
  }
}
