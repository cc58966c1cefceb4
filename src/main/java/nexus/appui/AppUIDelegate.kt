/*
 * Callback interface, stored by AppUIController.initialize, that supplies a locale string.
 */
package nexus.appui

interface AppUIDelegate {
    fun getLocale(): String
}
