/*
 * When a country is chosen in the dialog, saves its code through CallUtils, then hands the same
 * code to the fragment.
 */
package nexus.call.ui.dialpad

import nexus.appui.ui.SelectCountryDialog
import nexus.appui.utils.Country
import nexus.call.utils.CallUtils

class CountrySelectionListener(private val fragment: DialPadFragment) : SelectCountryDialog.CountryListener {
    override fun countrySelected(country: Country) {
        CallUtils.setSelectedCountry(country.code)
        fragment.setCountry(country.code)
    }
}
