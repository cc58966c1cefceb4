/*
 * Callback the wallet host implements to report whether a top-up can be done.
 */
package nexus.wallet

interface WalletDelegate {

    fun canTopUp(): Boolean
}
