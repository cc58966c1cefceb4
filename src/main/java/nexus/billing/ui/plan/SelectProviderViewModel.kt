/*
 * Declares an empty ViewModel for provider selection, holding no state or methods.
 */
package nexus.billing.ui.plan

import androidx.lifecycle.ViewModel

class SelectProviderViewModel : ViewModel()
