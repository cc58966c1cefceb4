/*
 * Names a chosen source by ID through two nullable wrappers, both of which default to null.
 */
package nexus.wallet.common

class SelectedSource(
	var profileSource: ProfileSource? = null,
	var source: Source? = null
) {

	class ProfileSource(var ID: String)

	class Source(var ID: String, var paymentMethod: PaymentMethod? = null)
}
