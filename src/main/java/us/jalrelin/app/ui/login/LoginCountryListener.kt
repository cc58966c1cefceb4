/*
 * Forwards the country chosen in a SelectCountryDialog to the owning LoginFragment through
 * setCountry.
 */
package us.jalrelin.app.ui.login

import nexus.appui.ui.SelectCountryDialog
import nexus.appui.utils.Country

internal class LoginCountryListener(private val fragment: LoginFragment): SelectCountryDialog.CountryListener {

    override fun countrySelected(country: Country) {
        fragment.setCountry(country)
    }
}
