/*
 * Returns the same given fragment as the owner on every call.
 */
package nexus.billing.ui.profile.voicemail

import androidx.fragment.app.Fragment

class VoiceMailOwnerProducer(private val thisViewModels: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = thisViewModels
}
