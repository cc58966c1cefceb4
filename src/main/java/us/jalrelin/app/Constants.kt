/*
 * Works out which app and server environment the client uses, and turns that choice into network
 * settings. BuildConfiguration gives each environment its endpoint URLs and API key, and the
 * jalrelin.server property overrides every URL at once. The companion reads the chosen environment
 * from Prefs on every access, so a value set through currentBuildConfig shapes the next
 * defaultConfig. defaultConfig then combines those URLs with app and device details into a new
 * NetworkConfiguration.
 */
package us.jalrelin.app

import java.net.URI
import nexus.core.NCPCore
import nexus.core.methods.Platforms
import nexus.core.network.NetworkConfiguration
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class Constants {
    /**
     * Branding data for each app; Tamos is the only entry, so currentApplication resolves to it.
     */
    enum class Application(
        val appName: String,
        val packageName: String,
        val mainColor: Int,
        val mainColorDark: Int
    ) {
        Tamos(
            appName = "Tamos",
            packageName = "us.jalrelin.tamos",

            mainColor = 0xFF4783FB.toInt(),
            mainColorDark = 0xFF30A0A8.toInt()
        )
    }

    enum class BuildConfiguration {
        PROD,
        STAG,
        DEV;

        /**
         * Base URL given by the JVM property jalrelin.server (for example http://127.0.0.1:8080).
         * When it is set every server URL points there; otherwise the hosts below are used.
         */
        private val server: String? get() = System.getProperty("jalrelin.server")

        val baseUrl: String
            get() = server ?: when (this) {
                PROD -> "https://api.sample.example"
                STAG -> "https://staging.sample.example"
                DEV -> "https://api.sample-dev.example"
            }

        val wsUrl: String
            get() = server?.let { URI(it).run { "${scheme.replace("http", "ws")}://$authority/v1/wss" } } ?: when (this) {
                PROD -> "wss://api.sample.example/v1/wss"
                STAG -> "wss://staging.sample.example/v1/wss"
                DEV -> "wss://api.sample-dev.example/v1/wss"
            }

        val apiUrl: String
            get() = server?.plus("/v1/api") ?: when (this) {
                PROD -> "https://api.sample.example/v1/api"
                STAG -> "https://staging.sample.example/v1/api"
                DEV -> "https://api.sample-dev.example/v1/api"
            }

        val fileUrl: String
            get() = server?.plus("/v1/cdn/file/") ?: when (this) {
                PROD -> "https://api.sample.example/v1/cdn/file/"
                STAG -> "https://staging.sample.example/v1/cdn/file/"
                DEV -> "https://api.sample-dev.example/v1/cdn/file/"
            }

        /**
         * Unless overridden, the log upload and wallpaper URLs are the same for all three
         * environments.
         */
        val logUploadUrl: String get() = server?.plus("/log") ?: "https://api.sample.example/log"
        /** Where the wallpaper library's pictures are fetched from, by id. */
        val wallpaperUrl: String get() = server?.plus("/uc") ?: "https://docs.google.com/uc"
        /**
         * The key depends only on the environment, and the jalrelin.server override leaves it
         * unchanged.
         */
        val apiKey: String
            get() = when (this) {
                PROD -> "MkNFQjQwRkMtMDI5RC00Qjg0LThEQ0YtMTFEQkYwNDU2RkFB"
                STAG -> "00000000-0000-0000-0000-000000000001"
                DEV -> "NUQ2RDE0QzEtODJCQS00MTVFLUE1M0MtMDkxMjEwRENDNDRE"
            }
    }

    companion object {
        /**
         * Falls back to the fixed page when there is no current account, or when its config has no
         * privacy URL.
         */
        @JvmStatic
        public val privacyUrl: String
            get() = NCPCore.getInstance().currentAccount?.config?.privacyPolicyUrl ?: "https://www.sample.example/privacy"


        @JvmStatic
        public val currentApplication: Application
            get() {
                if (BuildConfig.APPLICATION_ID == Application.Tamos.packageName) return Application.Tamos
                return Application.Tamos
            }

        @JvmStatic
        var currentBuildConfig: BuildConfiguration
            get() {
                // Debug builds start on DEV and release builds on PROD until a value is stored;
                // valueOf throws if the stored name matches no constant.
                val defaultConfig = if (BuildConfig.DEBUG) BuildConfiguration.DEV else BuildConfiguration.PROD
                val value = Prefs.getStringPref("currentBuildConfig", defaultConfig.name) ?: defaultConfig.name
                return BuildConfiguration.valueOf(value)
            }
            set(value) {
                // Only the constant's name is stored, and the getter reads it back each time, so
                // the change applies on the next access.
                Prefs.setStringPref("currentBuildConfig", value.name)
            }

        @JvmStatic
        val defaultConfig: NetworkConfiguration
            get() {
                // Builds a new object on each access and re-reads the stored environment for each
                // URL and for the key.
                return NetworkConfiguration(
                    currentBuildConfig.baseUrl,
                    currentBuildConfig.wsUrl,
                    currentBuildConfig.apiUrl,
                    currentBuildConfig.fileUrl,
                    "",
                    currentBuildConfig.logUploadUrl,
                    "",
                    "",
                    null,
                    AndroidUtils.lang,
                    currentBuildConfig.apiKey,
                    AppUtils.getAppVersion(),
                    Platforms.ANDROID.value,
                    AppUtils.getDeviceName(),
                    AppUtils.getAndroidId(),
                    null,
                    null,
                    null,
                    1,
                    5,
                    1,
                    3
                )
            }
    }


}
