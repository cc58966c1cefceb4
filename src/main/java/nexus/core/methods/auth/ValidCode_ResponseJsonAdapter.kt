/*
 * Converts ValidCode.Response, which ValidCodeJsonAdapter reads and writes as the result member,
 * between JSON and objects. token, accountID and views are required and reject JSON null, and
 * views is read as a list of EndpointViewPermission. refreshToken may be null or absent. A bit
 * mask tracks whether refreshToken appeared. If it did, the primary constructor is used; if not, a
 * cached default-argument constructor lets it take its default.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import nexus.core.methods.access.EndpointViewPermission

class ValidCode_ResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ValidCode.Response>() {
    /**
     * Each name's position is the index selectName returns and must match the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "token", "accountID", "refreshToken", "views",
    )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "token")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "refreshToken")

    /**
     * Built from a parameterized List type so Moshi resolves an adapter for the
     * EndpointViewPermission elements rather than a raw list.
     */
    private val listOfEndpointViewPermissionAdapter:
        JsonAdapter<List<EndpointViewPermission>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, EndpointViewPermission::class.java),
            emptySet(),
            "views",
        )

    @Volatile
    private var constructorRef: Constructor<ValidCode.Response>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ValidCode.Response").append(')')
    }

    override fun fromJson(reader: JsonReader): ValidCode.Response {
        var token: String? = null
        var accountID: String? = null
        var refreshToken: String? = null
        var views: List<EndpointViewPermission>? = null
        // Only bit 2, refreshToken's position among the constructor parameters, is ever cleared;
        // every other bit stays set for the whole read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "token", "token", reader,
                    )
                }

                1 -> {
                    accountID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "accountID", "accountID", reader,
                    )
                }

                2 -> {
                    refreshToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                // A JSON null list is rejected here, while an absent views member is caught later
                // by missingProperty.
                3 -> views = listOfEndpointViewPermissionAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("views", "views", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffb is -1 with bit 2 cleared, so this branch runs exactly when refreshToken was
        // read; a reply without refreshToken leaves mask0 at -1 (0xffffffff), which differs, so
        // the reflective path runs instead.
        if (mask0 == 0xfffffffb.toInt()) {
            return ValidCode.Response(
                token = token ?: throw Util.missingProperty("token", "token", reader),
                accountID = accountID ?: throw Util.missingProperty("accountID", "accountID", reader),
                refreshToken = refreshToken,
                views = views ?: throw Util.missingProperty("views", "views", reader),
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<ValidCode.Response>? = constructorRef
            if (localConstructor == null) {
                // Parameter types mirror the constructor, String three times and List, followed by
                // the int mask and Kotlin's default-constructor marker; a mismatch makes the
                // lookup throw.
                localConstructor = ValidCode.Response::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            }
            // mask0 arrives with bit 2 set here, asking the constructor to use refreshToken's
            // default in place of the null passed alongside; the final null fills the marker
            // parameter.
            return localConstructor.newInstance(
                token ?: throw Util.missingProperty("token", "token", reader),
                accountID ?: throw Util.missingProperty("accountID", "accountID", reader),
                refreshToken,
                views ?: throw Util.missingProperty("views", "views", reader),
                mask0,
                null,
            )
        }
    }

    /**
     * Always writes refreshToken, as null when it has no value, and always writes the full views
     * list.
     */
    override fun toJson(writer: JsonWriter, value_: ValidCode.Response?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.name("accountID")
        stringAdapter.toJson(writer, value_.accountID)
        writer.name("refreshToken")
        nullableStringAdapter.toJson(writer, value_.refreshToken)
        writer.name("views")
        listOfEndpointViewPermissionAdapter.toJson(writer, value_.views)
        writer.endObject()
    }
}
