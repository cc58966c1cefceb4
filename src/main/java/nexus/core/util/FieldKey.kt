/*
 * Wraps a string name as a key, with a fixed set of shared keys exposed to Java as static fields.
 * FieldKey is not a data class, so two instances with the same name are not equal under ==.
 */
package nexus.core.util

class FieldKey(val name: String) {
    companion object {
        @JvmField
        val countryCode = FieldKey("countryCode")

        /**
         * The stored name differs from the property name here and for pushSent and
         * autoSyncContacts.
         */
        @JvmField
        val pushToken = FieldKey("pushAndroidToken")
        @JvmField
        val pushSent = FieldKey("pushAndroidSent")

        @JvmField
        val formatNumber = FieldKey("formatNumber")
        @JvmField
        val autoSyncContacts = FieldKey("syncContacts")

        @JvmField
        val autoDownloadMedia = FieldKey("autoDownloadMedia")
        /**
         * Per-media auto-download keys, one per media type on mobile data, then the same five for
         * WiFi.
         */
        @JvmField
        val autoDownAudioMobile = FieldKey("autoDownAudioMobile")
        @JvmField
        val autoDownVideoMobile = FieldKey("autoDownVideoMobile")
        @JvmField
        val autoDownPhotoMobile = FieldKey("autoDownPhotoMobile")
        @JvmField
        val autoDownFileMobile = FieldKey("autoDownFileMobile")
        @JvmField
        val autoDownGifMobile = FieldKey("autoDownGifMobile")
        @JvmField
        val autoDownAudioWiFi = FieldKey("autoDownAudioWiFi")
        @JvmField
        val autoDownVideoWiFi = FieldKey("autoDownVideoWiFi")
        @JvmField
        val autoDownPhotoWiFi = FieldKey("autoDownPhotoWiFi")
        @JvmField
        val autoDownFileWiFi = FieldKey("autoDownFileWiFi")
        @JvmField
        val autoDownGifWiFi = FieldKey("autoDownGifWiFi")

        @JvmField
        val saveMediaToGallery = FieldKey("saveMediaToGallery")
    }
}
