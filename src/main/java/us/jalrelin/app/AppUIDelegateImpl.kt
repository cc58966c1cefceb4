package us.jalrelin.app

import nexus.appui.AppUIDelegate

import us.jalrelin.app.utils.AndroidUtils

/**
 * Gives the shared UI the app's chosen language.
 */
internal class AppUIDelegateImpl : AppUIDelegate {
  override fun getLocale(): String {
    return AndroidUtils.lang
  }
}
