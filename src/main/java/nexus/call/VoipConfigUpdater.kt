/*
 * Callback that pushes the VoIP section of received settings into the call manager, ignoring null
 * settings or a missing voip block.
 */
package nexus.call

import nexus.call.helpers.updateConfig
import nexus.core.models.SettingsObject

internal class VoipConfigUpdater(
        private val manager: CallManager
) : (SettingsObject?) -> Unit {

    override fun invoke(settingsObject: SettingsObject?) {
        settingsObject?.settingsParams?.voip?.let { voip ->
            manager.updateConfig(voip)
        }
    }
}
