/*
 * Declares the hooks call code needs from its host: choosing and describing call plans, listing
 * plan routes, and opening channel, payment, verification, contact and participant-selection
 * screens.
 */
package nexus.call.helpers

import android.app.Activity
import android.content.Context
import nexus.appui.ui.BaseFragment
import nexus.call.methods.PlanRoute
import nexus.core.methods.publicmethods.PublicCall

interface CallKitDelegate {
	/**
	 * All four callback values are nullable, so the caller must handle each being absent.
	 */
	fun selectCallPlan(fragment: BaseFragment, phoneNumber: String, callback: (profilePlanId: String?, name: String?, icon: String?, phoneNumber: String?) -> Unit)
	/**
	 * Being suspend, this must be called from a coroutine; profilePlanId may be null.
	 */
	suspend fun planRoutes(destination: String, profilePlanId: String?): List<PlanRoute>
	fun getPlanInfo(context: Context, profilePlanId: String, callback: (name: String?, icon: String?, phoneNumber: String?) -> Unit)
	fun openChannel(activity: Activity, channelId: String)
	fun openPayments(activity: Activity): Boolean
	fun openVerification(activity: Activity, countryCode: String): Boolean
	fun openSelectPlan(): Boolean
	fun openContactDetails(activity: BaseFragment, accountId: String, channelId: String?, calls: List<PublicCall>)
	
	/**
	 * The picked participants come back under resultCode and resultKey rather than through a
	 * callback.
	 */
	fun selectNewParticipants(
		activity: Activity,
		channelId: String, existsAccountIds: ArrayList<String>,
		resultCode: Int, resultKey: String
	)
}
