/*
 * Holds a billing profile's plan as plain data: identifiers, lifecycle state, optional timestamps,
 * linked services and required actions. Each action carries optional requirement kinds, and each
 * kind wraps an info record tracked as pending or completed.
 */
package nexus.billing.methods.profile

import nexus.billing.methods.common.Verification
import nexus.billing.methods.service.Service
import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

open class ProfilePlan : NetworkObject() {
	/**
	 * Reading any lateinit field before it is assigned throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var id: String
	lateinit var planID: String
	lateinit var state: State
	lateinit var name: String
	/**
	 * These timestamps stay null until they are set.
	 */
	var activatedAt: Double? = null
	var expirationDate: Double? = null
	var suspendedAt: Double? = null
	var nextActivationAt: Double? = null
	var recurringInterval: Double? = null
	var selectedAt: Double? = null
	
	//Service to plan relationship
	var services: Array<ProfileService> = emptyArray()
	
	//Required actions
	var actions: Array<Action> = emptyArray()
	
	enum class State {
		pending, suspended, active, inactive, removed
	}
	
	/**
	 * All four parts are nullable, and nothing here requires any of them to be set.
	 */
	data class Action(
		val asset: Asset?,
		val identity: Identity?,
		val support: Support?,
		val balance: Balance?,
	) {
		enum class State {
			pending, completed
		}
		
		data class Balance(
			var info: Info,
		) {
			/**
			 * Inside Action, State resolves to Action.State, not the plan's State.
			 */
			data class Info(
				var id: String,
				var state: State,
				var profilePaymentSource: String?,
				var required: Int,
				var currency: Currency,
			)
		}
		
		data class Identity(
			var info: Info,
		) {
			data class Info(
				var id: String,
				var state: State,
				var required: Array<Verification>,
				var applicationID: String?,
				var applicationLevel: Int?,
			)
		}
		
		data class Support(
			var info: Info,
		) {
			data class Info(
				var id: String,
				var state: State,
			)
		}
		
		data class Asset(
			var info: Info,
		) {
			data class Info(
				var id: String,
				var state: State,
				var selectedService: Service?,
				var selectedAsset: nexus.billing.methods.assets.Asset?,
			)
		}
	}
}
