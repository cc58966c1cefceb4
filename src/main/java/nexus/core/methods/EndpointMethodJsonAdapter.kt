/*
 * Moshi adapter that turns a JSON object with "method" and "id" into an EndpointMethod and back.
 * fromJson reads the known keys into locals and skips any other key. It then builds the object
 * through the plain constructor when id appeared, or through a reflected default-argument
 * constructor when id was absent, so the class's own default for id applies. The reflected
 * constructor is looked up once and cached in constructorRef.
 */
package nexus.core.methods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EndpointMethodJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EndpointMethod>() {
  private val options: JsonReader.Options = JsonReader.Options.of("method", "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "method")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  @Volatile
  private var constructorRef: Constructor<EndpointMethod>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("EndpointMethod").append(')')
  }

  override fun fromJson(reader: JsonReader): EndpointMethod {
    var method: String? = null
    var id: String? = null
    // Bit mask of parameters still absent: every bit starts set, and bit 1 stands for id.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            method = stringAdapter.fromJson(reader)
            if (method == null) {
                throw Util.unexpectedNull("method", "method", reader)
            }
        }

        1 -> {
                    id = nullableStringAdapter.fromJson(reader)
            // Clear bit 1 to mark "id" as present, so its default is not used.
            mask0 = mask0 and 2.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1 with only bit 1 cleared is -3, which means id was read, so every parameter is known and
    // the plain constructor is used.
    if (mask0 == -3) {
      @Suppress("UNCHECKED_CAST")
        if (method == null) {
            throw Util.missingProperty("method", "method", reader)
        }

        return EndpointMethod(
          method!!,
          id
        )
    }
    val localConstructor: Constructor<EndpointMethod> = this.constructorRef ?:
        EndpointMethod::class.java.getDeclaredConstructor(
        String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The mask tells the constructor which parameters take their defaults; for example, mask -1
    // leaves id to its default. The trailing null fills the marker parameter.
    return localConstructor.newInstance(
            method ?: throw Util.missingProperty("method", "method", reader),
        id,
        mask0,
      null)
  }

  /**
   * Both names are always written, in the order method then id.
   */
  override fun toJson(writer: JsonWriter, value_: EndpointMethod?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    
    writer.beginObject()
    
    writer.name("method")
    
    stringAdapter.toJson(writer, value_.method)
    
    writer.name("id")
    
    nullableStringAdapter.toJson(writer, value_.id)
    
    writer.endObject()
  }
}
