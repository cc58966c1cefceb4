/*
 * Converts PublicMessage objects to and from JSON objects with Moshi, giving each property to an
 * adapter fetched once from the Moshi instance when this adapter is built. fromJson reads names in
 * any order into local variables and matches each one by its index in the options list. It skips
 * unknown names and records in a bitmask which optional properties appeared. When every optional
 * property appeared, it calls the constructor directly; otherwise it calls, through reflection, a
 * constructor that also takes the mask, so absent properties keep their defaults. toJson writes
 * all fifteen properties in a fixed order.
 */
package nexus.core.methods.publicmethods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PublicMessageJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PublicMessage>() {
  /**
   * The position of each name here is the value selectName returns, so this order must match the
   * when branches in fromJson and the mask bits: the name at index n owns bit 1 shl n
   * (replyMessageId at 2 owns 0x4, announce at 14 owns 0x4000).
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "channelId", "replyMessageId",
      "author", "type", "body", "state", "entities", "reacted", "reactions", "media", "createdAt",
      "updatedAt", "deleted", "announce")

  /**
   * The last argument only names the property in error messages; id and channelId share this
   * adapter, and both reject null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "replyMessageId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "type")

  private val nullableArrayOfEntityAdapter: JsonAdapter<Array<PublicMessage.Entity>?> =
      moshi.adapter(Types.arrayOf(PublicMessage.Entity::class.java), emptySet(), "entities")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "reacted")

  private val nullableArrayOfReactionAdapter: JsonAdapter<Array<PublicMessage.Reaction>?> =
      moshi.adapter(Types.arrayOf(PublicMessage.Reaction::class.java), emptySet(), "reactions")

  private val nullableMessageMediaAdapter: JsonAdapter<PublicMessage.MessageMedia?> =
      moshi.adapter(PublicMessage.MessageMedia::class.java, emptySet(), "media")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "createdAt")

  private val nullableArrayOfDeletedAdapter: JsonAdapter<Array<PublicMessage.Deleted>?> =
      moshi.adapter(Types.arrayOf(PublicMessage.Deleted::class.java), emptySet(), "deleted")

  @Volatile
  private var constructorRef: Constructor<PublicMessage>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("PublicMessage").append(')')
    }

  override fun fromJson(reader: JsonReader): PublicMessage {
    var id: String? = null
    var channelId: String? = null
    var replyMessageId: String? = null
    var author: String? = null
    var type: Int? = null
    var body: String? = null
    var state: Int? = null
    var entities: Array<PublicMessage.Entity>? = null
    var reacted: Boolean? = null
    var reactions: Array<PublicMessage.Reaction>? = null
    var media: PublicMessage.MessageMedia? = null
    var createdAt: Double? = null
    var updatedAt: Double? = null
    var deleted: Array<PublicMessage.Deleted>? = null
    var announce: String? = null
    // Starts with every bit set, and each optional property that is read clears its bit, so a bit
    // still set afterwards marks an absent property. Bits 0 and 1 stand for id and channelId and
    // are never cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for id fails here as an unexpected null, while a missing id fails
        // later as a missing property.
        0 -> id = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> channelId = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("channelId", "channelId", reader)
        // The bit is cleared even when the value read is null, so an explicit null replaces the
        // property's default with null instead of keeping the default.
        2 -> {
          replyMessageId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x4.inv())
        }
        3 -> {
          author = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x8.inv())
        }
        4 -> {
          type = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (0x10.inv())
        }
        5 -> {
          body = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x20.inv())
        }
        6 -> {
          state = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (0x40.inv())
        }
        7 -> {
          entities = nullableArrayOfEntityAdapter.fromJson(reader)
          mask0 = mask0 and (0x80.inv())
        }
        8 -> {
          reacted = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (0x100.inv())
        }
        9 -> {
          reactions = nullableArrayOfReactionAdapter.fromJson(reader)
          mask0 = mask0 and (0x200.inv())
        }
        10 -> {
          media = nullableMessageMediaAdapter.fromJson(reader)
          mask0 = mask0 and (0x400.inv())
        }
        11 -> {
          createdAt = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (0x800.inv())
        }
        12 -> {
          updatedAt = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (0x1000.inv())
        }
        13 -> {
          deleted = nullableArrayOfDeletedAdapter.fromJson(reader)
          mask0 = mask0 and (0x2000.inv())
        }
        14 -> {
          announce = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x4000.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All optional properties were present, so no defaults are needed.
    if (mask0 == 0xffff8003.toInt()) {
      // 0xffff8003 is the starting mask with bits 2 through 14 cleared, which means all thirteen
      // optional properties were read. For example, if only announce is absent, bit 0x4000 stays
      // set, the mask is 0xffffc003, and control falls through to the reflective path below.
      return PublicMessage(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        channelId = channelId ?: throw Util.missingProperty("channelId", "channelId", reader),
        replyMessageId = replyMessageId,
        author = author,
        type = type,
        body = body,
        state = state,
        entities = entities,
        reacted = reacted,
        reactions = reactions,
        media = media,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deleted = deleted,
        announce = announce
      )
    }
    // This parameter list repeats the fifteen property types in order, followed by an Int mask and
    // the marker type. Nullable numbers use javaObjectType, so any change in order or boxing makes
    // getDeclaredConstructor throw NoSuchMethodException.
    val constructorRef = this.constructorRef ?: PublicMessage::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaObjectType, String::class.java, Int::class.javaObjectType,
          Array<PublicMessage.Entity>::class.java, Boolean::class.javaObjectType,
          Array<PublicMessage.Reaction>::class.java, PublicMessage.MessageMedia::class.java,
          Double::class.javaObjectType, Double::class.javaObjectType,
          Array<PublicMessage.Deleted>::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Each set bit in mask0 makes the constructor use that parameter's default value instead of
    // the argument, so the null passed for an absent property is ignored; the final null fills the
    // marker slot.
    return constructorRef.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        channelId ?: throw Util.missingProperty("channelId", "channelId", reader),
        replyMessageId,
        author,
        type,
        body,
        state,
        entities,
        reacted,
        reactions,
        media,
        createdAt,
        updatedAt,
        deleted,
        announce,
        mask0,
        null
    )
  }

  /**
   * A null value throws here instead of producing JSON null. Every property, including null ones,
   * is passed to its adapter, so the output lists all fifteen names, whereas fromJson accepts
   * objects that lack the optional ones.
   */
  override fun toJson(writer: JsonWriter, value_: PublicMessage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("channelId")
    stringAdapter.toJson(writer, value_.channelId)
    writer.name("replyMessageId")
    nullableStringAdapter.toJson(writer, value_.replyMessageId)
    writer.name("author")
    nullableStringAdapter.toJson(writer, value_.author)
    writer.name("type")
    nullableIntAdapter.toJson(writer, value_.type)
    writer.name("body")
    nullableStringAdapter.toJson(writer, value_.body)
    writer.name("state")
    nullableIntAdapter.toJson(writer, value_.state)
    writer.name("entities")
    nullableArrayOfEntityAdapter.toJson(writer, value_.entities)
    writer.name("reacted")
    nullableBooleanAdapter.toJson(writer, value_.reacted)
    writer.name("reactions")
    nullableArrayOfReactionAdapter.toJson(writer, value_.reactions)
    writer.name("media")
    nullableMessageMediaAdapter.toJson(writer, value_.media)
    writer.name("createdAt")
    nullableDoubleAdapter.toJson(writer, value_.createdAt)
    writer.name("updatedAt")
    nullableDoubleAdapter.toJson(writer, value_.updatedAt)
    writer.name("deleted")
    nullableArrayOfDeletedAdapter.toJson(writer, value_.deleted)
    writer.name("announce")
    nullableStringAdapter.toJson(writer, value_.announce)
    writer.endObject()
  }
}
