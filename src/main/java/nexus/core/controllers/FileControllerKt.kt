@file:JvmName("FileControllerKt")

package nexus.core.controllers

import io.ktor.util.StringValues

import nexus.core.NCPCore
import nexus.core.network.NetworkConfiguration

/**
 * Throws rather than returning null when no FileController is registered in core storage.
 */
val NCPCore.file: FileController
    get() = storage.get<FileController>("FileController") ?: throw Exception("FileController not inited")

fun NetworkConfiguration.headers(url: String): StringValues {
    val builder = StringValues.build {
        append("Accept", "application/json")
        // The API key and bearer token are sent only to URLs under uploadUrl. The key comes
        // from the network's default configuration.
        if(url.startsWith(uploadUrl) && (uploadUrl.endsWith("/") || url.length == uploadUrl.length || url[uploadUrl.length] in "/?#")) {
            NCPCore.instance.network.defaultConfig.let {
                append("X-Api-Key", it.apiKey)
                if(authToken != null) {
                    append("Authorization", "Bearer $authToken")
                }
            }
        }
    }

    return builder
}

// The call forms the callers use for the property above.
@JvmName("fileOf") fun getFile(application: NCPCore): FileController = application.file
@JvmName("fileOfCore") fun NCPCore.getFile(): FileController = file
