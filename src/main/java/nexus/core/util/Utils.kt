/*
 * Static helpers for checking network reachability and for mapping files, URLs and MIME types to
 * one another. Three checks give different answers: one asks the system whether the active network
 * is connected, one also accepts only cellular, Wi-Fi or Ethernet on newer platform levels, and
 * one actually pings a host. The file helpers derive a MIME type from the extension and fall back
 * to a generic binary type.
 */
package nexus.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException

class Utils {
    companion object {
        fun isInternetConnected(context: Context): Boolean {
            val connMgr = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network this is null, and the method returns false.
            val networkInfo = connMgr.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

        fun isNetworkAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // From API level Q onward, the active network's transports are checked, and a network
            // with no cellular, Wi-Fi or Ethernet transport counts as unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val capabilities =
                    cm.getNetworkCapabilities(cm.activeNetwork)
                return if (capabilities != null) {
                    when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {

                            true
                        }
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {

                            true
                        }
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {

                            true
                        }
                        else -> false
                    }
                } else false
            } else {
                // On older levels any exception from the connectivity query is logged and the
                // method answers false.
                try {
                    val activeNetwork = cm.activeNetworkInfo
                    if (activeNetwork != null) {
                        // connected to the internet

                        if (activeNetwork.isConnected) {
                            Log.i("NetworkStatus", "Network is available : true")
                            return true
                        }
                    }
                } catch (e: Exception) {
                    Log.i("NetworkStatus", "" + e.message)
                }
                return false
            }
        }


        /**
         * Blocks the calling thread until one ping to a fixed host finishes, and returns true only
         * on exit code 0; failing to start ping or being interrupted also gives false.
         */
        fun isNetworkAvailable(): Boolean {
            return try {
                val runtime = Runtime.getRuntime()
                val ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8")
                val exitValue = ipProcess.waitFor()
                exitValue == 0
            } catch (e: IOException) {
                e.printStackTrace()
                false
            } catch (e: InterruptedException) {
                e.printStackTrace()
                false
            }
        }


        fun getFileMimeType(file: File): String {
            val defaultType = "application/octet-stream"
            // Files that are missing or empty always get the generic type, whatever their name.
            if (!file.exists() || file.length() == 0L) {
                return defaultType
            }

            val myMime = MimeTypeMap.getSingleton()
            // The extension is everything after the last dot in the absolute path; with no dot it
            // is empty and the default type is returned.
            val extension =
                if (file.absolutePath.lastIndexOf('.') == -1) ""
                else file.absolutePath.substring(file.absolutePath.lastIndexOf('.') + 1)
            return if (extension.isNotEmpty()) {
                val extensionLower = extension.lowercase()
                when {
                    // These two extensions are mapped directly, before MimeTypeMap is asked; for
                    // example, "clip.OGG" gives "audio/ogg" after lowercasing.
                    extensionLower == "webp" -> "image/webp"
                    extensionLower == "ogg" -> "audio/ogg"
                    else -> myMime.getMimeTypeFromExtension(extensionLower) ?: defaultType
                }
            } else {
                defaultType
            }

        }

        fun getFileExtensionFromUrl(url: String): String {
            return try {
                // Returns whatever follows the last dot, query strings included; a URL with no dot
                // gives the whole string, because lastIndexOf returns -1 and substring starts at
                // 0.
                url.substring(url.lastIndexOf('.') + 1)
            } catch (e: Exception) {
                ""
            }
        }

        fun getExtensionFromMime(mime: String): String? {
            // Returns null when MimeTypeMap knows no extension for the given type.
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
        }
    }
}
