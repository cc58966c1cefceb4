/*
 * Converts Account objects to and from JSON objects with Moshi. The constructor fetches one child
 * adapter per property type from the Moshi instance, and both fromJson and toJson hand every value
 * to those adapters. fromJson accepts keys in any order and records in a bit mask which properties
 * that have constructor defaults were present. It then calls Account's constructor directly, or,
 * when some of those were absent, calls a defaults-aware constructor found by reflection and
 * cached in constructorRef. toJson always writes all twelve keys in one fixed order.
 */
package nexus.core.kit

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import nexus.core.methods.access.EndpointViewPermission
import nexus.core.network.NetworkConfiguration

internal class AccountJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Account>() {
  /**
   * The index of each name here is the value selectName returns, so this order must match the when
   * branches in fromJson; a key not in the list yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("accountId", "dbName", "dbPass",
      "lastSelected", "askCounter", "config", "stringPrefs", "intPrefs", "doublePrefs", "boolPrefs",
      "longPrefs", "appViews")

  /**
   * Child adapters are fetched once per adapter instance and reused by both fromJson and toJson;
   * accountId, dbName and dbPass all share this one.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "accountId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "lastSelected")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "askCounter")

  private val networkConfigurationAdapter: JsonAdapter<NetworkConfiguration> =
      moshi.adapter(NetworkConfiguration::class.java, emptySet(), "config")

  private val mutableMapOfStringStringAdapter: JsonAdapter<MutableMap<String, String>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      String::class.java), emptySet(), "stringPrefs")

  private val mutableMapOfStringIntAdapter: JsonAdapter<MutableMap<String, Int>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Int::class.javaObjectType), emptySet(), "intPrefs")

  private val mutableMapOfStringDoubleAdapter: JsonAdapter<MutableMap<String, Double>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Double::class.javaObjectType), emptySet(), "doublePrefs")

  private val mutableMapOfStringBooleanAdapter: JsonAdapter<MutableMap<String, Boolean>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Boolean::class.javaObjectType), emptySet(), "boolPrefs")

  private val mutableMapOfStringLongAdapter: JsonAdapter<MutableMap<String, Long>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Long::class.javaObjectType), emptySet(), "longPrefs")

  private val listOfEndpointViewPermissionAdapter: JsonAdapter<List<EndpointViewPermission>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, EndpointViewPermission::class.java),
      emptySet(), "appViews")

  /**
   * Caches the reflective constructor lookup across calls; volatile so other threads see the
   * stored reference, and two threads racing only repeat the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<Account>? = null

  /**
   * Fixed text of 29 characters, which matches the capacity given to buildString.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Account").append(')') }

  override fun fromJson(reader: JsonReader): Account {
    var accountId: String? = null
    var dbName: String? = null
    var dbPass: String? = null
    var lastSelected: Long? = null
    var askCounter: Int? = 0
    var config: NetworkConfiguration? = null
    var stringPrefs: MutableMap<String, String>? = null
    var intPrefs: MutableMap<String, Int>? = null
    var doublePrefs: MutableMap<String, Double>? = null
    var boolPrefs: MutableMap<String, Boolean>? = null
    var longPrefs: MutableMap<String, Long>? = null
    var appViews: List<EndpointViewPermission>? = null
    // Starts with all bits set; reading a property that has a constructor default clears the bit
    // at its parameter index, so askCounter at index 4 clears 0x10. In the defaults-aware
    // constructor, a set bit means the default is used.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A key repeated in the input is read again and the later value wins; a JSON null for any
      // key throws instead of falling back to a default.
      when (reader.selectName(options)) {
        0 -> accountId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accountId",
            "accountId", reader)
        1 -> dbName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dbName",
            "dbName", reader)
        2 -> dbPass = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dbPass",
            "dbPass", reader)
        3 -> lastSelected = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastSelected",
            "lastSelected", reader)
        4 -> {
          askCounter = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("askCounter",
              "askCounter", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> config = networkConfigurationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("config",
            "config", reader)
        6 -> {
          stringPrefs = mutableMapOfStringStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("stringPrefs", "stringPrefs", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          intPrefs = mutableMapOfStringIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull("intPrefs",
              "intPrefs", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          doublePrefs = mutableMapOfStringDoubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("doublePrefs", "doublePrefs", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          boolPrefs = mutableMapOfStringBooleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("boolPrefs", "boolPrefs", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          longPrefs = mutableMapOfStringLongAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longPrefs",
              "longPrefs", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> appViews = listOfEndpointViewPermissionAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("appViews", "appViews", reader)
        -1 -> {
          // Unknown keys are consumed, both name and value, so the reader is left at the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All defaulted properties were present, so the primary constructor can be used directly
    if (mask0 == 0xfffff82f.toInt()) {
      // Clearing 0x10, 0x40, 0x80, 0x100, 0x200 and 0x400 removes 0x7D0 in total, and -1 minus
      // 0x7D0 is 0xfffff82f. The casts below therefore only run when each defaulted variable was
      // assigned, while required properties still throw missingProperty when absent.
      return Account(
          accountId = accountId ?: throw Util.missingProperty("accountId", "accountId", reader),
          dbName = dbName ?: throw Util.missingProperty("dbName", "dbName", reader),
          dbPass = dbPass ?: throw Util.missingProperty("dbPass", "dbPass", reader),
          lastSelected = lastSelected ?: throw Util.missingProperty("lastSelected", "lastSelected",
              reader),
          askCounter = askCounter as Int,
          config = config ?: throw Util.missingProperty("config", "config", reader),
          stringPrefs = stringPrefs as MutableMap<String, String>,
          intPrefs = intPrefs as MutableMap<String, Int>,
          doublePrefs = doublePrefs as MutableMap<String, Double>,
          boolPrefs = boolPrefs as MutableMap<String, Boolean>,
          longPrefs = longPrefs as MutableMap<String, Long>,
          appViews = appViews ?: throw Util.missingProperty("appViews", "appViews", reader)
      )
    }
    // The parameter types are the primary constructor's after erasure, so MutableMap appears as
    // Map. They are followed by an Int for the mask and by the default-constructor marker type.
    val localConstructor: Constructor<Account> = this.constructorRef ?:
        Account::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        NetworkConfiguration::class.java, Map::class.java, Map::class.java, Map::class.java,
        Map::class.java, Map::class.java, List::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Arguments follow that parameter order. Defaulted values that were absent are replaced by
    // Account's defaults because their mask bits are still set, and the final null fills the
    // marker parameter.
    return localConstructor.newInstance(
        accountId ?: throw Util.missingProperty("accountId", "accountId", reader),
        dbName ?: throw Util.missingProperty("dbName", "dbName", reader),
        dbPass ?: throw Util.missingProperty("dbPass", "dbPass", reader),
        lastSelected ?: throw Util.missingProperty("lastSelected", "lastSelected", reader),
        askCounter,
        config ?: throw Util.missingProperty("config", "config", reader),
        stringPrefs,
        intPrefs,
        doublePrefs,
        boolPrefs,
        longPrefs,
        appViews ?: throw Util.missingProperty("appViews", "appViews", reader),
        mask0,
        null
    )
  }

  /**
   * Writes all twelve keys in a fixed order, including the properties that have constructor
   * defaults.
   */
  override fun toJson(writer: JsonWriter, value_: Account?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accountId")
    stringAdapter.toJson(writer, value_.accountId)
    writer.name("dbName")
    stringAdapter.toJson(writer, value_.dbName)
    writer.name("dbPass")
    stringAdapter.toJson(writer, value_.dbPass)
    writer.name("lastSelected")
    longAdapter.toJson(writer, value_.lastSelected)
    writer.name("askCounter")
    intAdapter.toJson(writer, value_.askCounter)
    writer.name("config")
    networkConfigurationAdapter.toJson(writer, value_.config)
    writer.name("stringPrefs")
    mutableMapOfStringStringAdapter.toJson(writer, value_.stringPrefs)
    writer.name("intPrefs")
    mutableMapOfStringIntAdapter.toJson(writer, value_.intPrefs)
    writer.name("doublePrefs")
    mutableMapOfStringDoubleAdapter.toJson(writer, value_.doublePrefs)
    writer.name("boolPrefs")
    mutableMapOfStringBooleanAdapter.toJson(writer, value_.boolPrefs)
    writer.name("longPrefs")
    mutableMapOfStringLongAdapter.toJson(writer, value_.longPrefs)
    writer.name("appViews")
    listOfEndpointViewPermissionAdapter.toJson(writer, value_.appViews)
    writer.endObject()
  }
}
