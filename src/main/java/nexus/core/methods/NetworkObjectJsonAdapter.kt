/*
 * Moshi adapter for the field-less NetworkObject. Reading accepts any JSON object, skips every
 * member and returns a new empty instance; writing always emits {}. Fields added by subclasses are
 * neither read nor written by this adapter.
 */
package nexus.core.methods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NetworkObjectJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NetworkObject>() {
  private val options: JsonReader.Options = JsonReader.Options.of()

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("NetworkObject").append(')')
  }

  override fun fromJson(reader: JsonReader): NetworkObject {
    reader.beginObject()
    while (reader.hasNext()) {
      // The options list is empty, so selectName returns -1 for every name and each one is
      // skipped.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return NetworkObject()
  }

  override fun toJson(writer: JsonWriter, value_: NetworkObject?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    
    writer.beginObject()
    
    writer.endObject()
  }
}
