package us.jalrelin.app

import nexus.appui.utils.ViewUtils
import nexus.core.controllers.NetworkController

/**
 * Answers the network layer's connectivity question from the system connectivity service.
 */
internal class NetworkDelegateImpl : NetworkController.NetworkDelegate {
  override fun isInternetConnected(): Boolean {
    return ViewUtils.isInternetConnected(MainApplication.instance)
  }
}
