/*
 * Models a wallet profile as mutable fields with defaults: a level, an id, source ids, spending
 * counters, spending limits and a currency string. ProfileSource describes one funding source, and
 * its optional display nests card, bank or wallet details. The string constants in its nested
 * objects name the allowed values of fields typed as plain String.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

@Serializable
open class Profile : NetworkObject() {
	var level = 0
	var id = ""
	/**
	 * Holds source identifiers as strings, not ProfileSource objects, and is empty by default.
	 */
	var sources = arrayOf<String>()
	var spent = Spent()
	/**
	 * Limits has the same five Int fields as Spent but in a different order, so pair them by name.
	 */
	var limits = Limits()
	var currency = ""

	/**
	 * The nullable fields stay null until set, and type and state start as Types.primary and
	 * State.removed.
	 */
	open class ProfileSource : NetworkObject() {
		var balance: Int? = null
		var createdAt: Double? = null
		var credit: Int? = null
		var display: Display? = null
		var registeredAt: Double? = null
		var id = ""
		var sourceID = ""
		var type = Types.primary
		var state = State.removed
		var currency = Currency.USD

		/**
		 * card, bank and wallet are independent nullable fields, and nothing here limits how many
		 * are set.
		 */
		class Display(
			var card: CardObject? = null,
			var bank: BankObject? = null,
			var wallet: WalletObject? = null
		) : NetworkObject() {
			class CardObject(var info: Info) {
				class Info(
					var brand: String,
					var address: Address?,
					var cvcCheck: String?,
					var country: String,
					var expMonth: Int,
					var expYear: Int,
					var fingerPrint: String,
					var funding: String,
					var last4: String,
					var three_d_secure: Boolean,
					var tokenizedType: String?
				) {
					class Address(
						var addressCheck: String,
						var address: String? = null,
						var country: String? = null,
						var addressOne: String? = null,
						var state: String? = null,
						var zip: String? = null
					)
				}
			}

			class BankObject(var info: Info) {
				class Info(
					var type: String,
					var accountHolderName: String? = null,
					var accountHolderType: String,
					var bankName: String,
					var country: String,
					var currency: String,
					var fingerprint: String? = null,
					var last4: String? = null,
					var routing: String
				)
			}

			class WalletObject(var info: Info) {
				/**
				 * It declares no fields, so a wallet display carries no details.
				 */
				class Info
			}
		}

		object State {
			const val ready = "ready"
			const val removed = "removed"
		}

		object Types {
			const val primary = "primary"
			const val secondary = "secondary"
			const val generic = "generic"
		}

		object Brand {
			const val visa = "visa"
			const val mastercard = "mastercard"
			const val americanExpress = "americanExpress"
			const val unionpay = "unionpay"
			const val mir = "mir"
			const val kortiMilli = "kortiMilli"
			const val discover = "discover"
			const val dinersClub = "dinersClub"
			const val jcb = "jcb"
			const val unknown = "unknown"
		}

		object BankAccountHolderType {
			const val individual = "individual"
			const val company = "company"
		}

		object TokenizedType {
			const val applePay = "applePay"
			const val androidPay = "androidPay"
			const val visaCheckout = "visaCheckout"
			const val masterpass = "masterpass"
			const val none = "none"
		}

		/**
		 * These are values for addressCheck and cvcCheck, but those fields are plain String, so
		 * nothing restricts them to this list.
		 */
		object ValidationCheck {
			const val pass = "pass"
			const val fail = "fail"
			const val unchecked = "unchecked"
			const val unavailable = "unavailable"
		}

		object BankAccountType {
			const val checking = "checking"
			const val saving = "saving"
		}

		object Funding {
			const val credit = "credit"
			const val debit = "debit"
			const val prepaid = "prepaid"
			const val unknown = "unknown"
		}
	}

	/**
	 * All five counters are Int and start at zero.
	 */
	class Spent : NetworkObject() {
		var count = 0
		var day = 0
		var week = 0
		var month = 0
		var year = 0
	}

	class Limits : NetworkObject() {
		var count = 0
		var day = 0
		var month = 0
		var week = 0
		var year = 0
	}
}
