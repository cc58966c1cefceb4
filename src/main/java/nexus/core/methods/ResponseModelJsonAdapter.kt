/*
 * Reads and writes a ResponseModel as a JSON object with method, id, version, result and error
 * keys, using one adapter per property chosen when the adapter is built. fromJson collects values
 * into locals and records in a bit mask which optional keys were present. It then builds the model
 * through the primary constructor or through a cached reflective constructor that fills in
 * defaults. toJson writes all five keys in a fixed order.
 */
package nexus.core.methods

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

/**
 * JsonAdapter for JsonClass [ResponseModel] for *de/serializing* the model [ResponseModel] into *object-form*.
 * */
public class ResponseModelJsonAdapter<T : NetworkObject>(
    moshi: Moshi,
    types: Array<Type>,
) : JsonAdapter<ResponseModel<T>>() {
    /**
     * The position of each name is the index selectName returns below: 0 is method, 1 is id, 2 is
     * version, 3 is result and 4 is error.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("method", "id", "version", "result", "error")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "method",
    )

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(
        Double::class.javaPrimitiveType,
        emptySet(),
        "version",
    )

    /**
     * Construction fails with IllegalArgumentException unless exactly one type argument is given,
     * for example [X] for ResponseModel<X>.
     */
    private val nullableTNetworkObjectAdapter: JsonAdapter<T?> = if (types.size == 1) {
        moshi.adapter(types[0], emptySet(), "result")
    } else {
        throw IllegalArgumentException(
            "TypeVariable mismatch: Expecting ${1} type for generic type variables [T], but received ${types.size}",
        )
    }

    private val nullableEndpointErrorAdapter: JsonAdapter<EndpointError?> = moshi.adapter(
        EndpointError::class.java,
        emptySet(),
        "error",
    )

    /**
     * Looked up the first time it is needed and then reused; concurrent first calls may each do
     * the lookup, and whichever result is stored last is kept.
     */
    @Volatile
    private var constructorRef: Constructor<ResponseModel<T>>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("ResponseModel").append(')')
    }

    override fun fromJson(reader: JsonReader): ResponseModel<T> {
        var method: String? = null
        var id: String? = null
        var version: Double? = null
        var result: T? = null
        var error: EndpointError? = null
        // Bit i stands for constructor parameter i and stays set while that parameter should take
        // its default; -1 starts with every bit set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 ->
                    method = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("method", "method", reader)

                1 ->
                    id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)

                2 ->
                    version = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("version", "version", reader)

                3 -> {
                    // An explicit JSON null is accepted here and still counts as present, so it
                    // clears bit 3 (0x8).
                    result = nullableTNetworkObjectAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                4 -> {
                    // The error key clears bit 4 (0x10), even when its value is null.
                    error = nullableEndpointErrorAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffe7 is -1 with bits 3 and 4 cleared, meaning both result and error were seen, so
        // the primary constructor gets every value. For example, if only result is present the
        // mask is 0xfffffff7, so this check fails and error takes its default.
        if (mask0 == 0xffffffe7.toInt()) {
            return ResponseModel<T>(
                method = method ?: throw Util.missingProperty("method", "method", reader),
                id = id ?: throw Util.missingProperty("id", "id", reader),
                version = version ?: throw Util.missingProperty("version", "version", reader),
                result = result,
                error = error,
            )
        }
        // Otherwise the defaults constructor is used, which takes the mask and a trailing marker.
        // ResponseModel's T has no bound, so its erased type is Object.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<ResponseModel<T>> = this.constructorRef
            ?: (ResponseModel::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Double::class.javaPrimitiveType,
                Any::class.java,
                EndpointError::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ) as Constructor<ResponseModel<T>>).also { this.constructorRef = it }
        // Required properties still throw missingProperty when they are absent; the mask tells the
        // constructor which of result and error to default.
        return localConstructor.newInstance(
            method ?: throw Util.missingProperty("method", "method", reader),
            id ?: throw Util.missingProperty("id", "id", reader),
            version ?: throw Util.missingProperty("version", "version", reader),
            result,
            error,
            mask0,
            /*DefaultConstructorMarker*/null,
        )
    }

    public override fun toJson(writer: JsonWriter, value_: ResponseModel<T>?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        writer.beginObject()
        writer.name("method")
        stringAdapter.toJson(writer, value_.method)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("version")
        doubleAdapter.toJson(writer, value_.version)
        // Both optional keys are always named; whether a null value is actually written depends on
        // the writer's serializeNulls setting.
        writer.name("result")
        nullableTNetworkObjectAdapter.toJson(writer, value_.result)
        writer.name("error")
        nullableEndpointErrorAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
