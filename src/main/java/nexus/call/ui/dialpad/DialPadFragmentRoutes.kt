/*
 * Looks up the call routes for a dialed number, stores them on the dial pad fragment and fills the
 * plan card from the first route. The route lookup suspends, and plan details arrive in a
 * callback, so every view change is posted with runOnUiThread. A route's rate entry and its
 * package entry each request plan info and write the same views, so when both exist, the callback
 * that runs last decides what is shown.
 */
package nexus.call.ui.dialpad

import android.view.View
import nexus.call.R
import nexus.call.getCallKit
import nexus.core.extentions.toDisplayNumber
import nexus.core.util.formattedAmount

/**
 * Returns without touching the fragment when there is no delegate or the delegate yields no
 * routes.
 */
internal suspend fun loadRoutes(fragment: DialPadFragment, clearNumber: String) {
    val routes =
        nexus.core.NCPCore.getInstance().getCallKit().callManager.delegate?.planRoutes(
            clearNumber, null
        ) ?: return
    // Checked after the suspending lookup, since the fragment may have lost its activity while
    // waiting.
    if (fragment.activity == null) return
    fragment.planRoutes = routes

    // The progress indicator is swapped for the plan image even when the routes are empty and no
    // plan info follows.
    fragment.activity?.runOnUiThread {
        fragment.planImg.visibility = View.VISIBLE
        fragment.planProgress.visibility = View.GONE
    }

    // Only the first route becomes the selection and fills the card.
    val planRoute = routes.firstOrNull()
    if (planRoute != null) {
        fragment.selectedRoute = planRoute
        fragment.selectedPlanId = planRoute.profilePlanId()
        // A caller ID taken from the route wins over the one passed to the plan info callback.
        val number = planRoute.callerId()
        if (planRoute.route != null) {
            val route = planRoute.route
            nexus.core.NCPCore.getInstance().getCallKit().callManager.delegate?.getPlanInfo(
                fragment.requireContext(),
                route!!.profilePlanID
            ) { name, logoURL, callerId ->
                fragment.activity?.runOnUiThread {
                    fragment.planNameTv.text = name
                    // Price is the rate formatted in the route's currency, or in USD when none is
                    // set; with no rate, both the price and its min label are blank.
                    fragment.planPriceTv.text = if (route.rate != null)
                        route.rate!!.formattedAmount(
                            if (route.currency != null) route.currency!! else nexus.core.util.Currency.USD
                        )
                    else
                        ""
                    fragment.planPriceTimeTv.text = if (route.rate != null)
                        fragment.context?.getString(R.string.min)
                    else
                        ""
                    if (logoURL != null) fragment.loadImage(logoURL, fragment.planImg)
                    else fragment.planImg.setImageResource(R.drawable.ic_default_plan)
                    // Example: with no caller ID on the route and one from the callback, the
                    // callback's number is shown; if both are null, the number view is hidden.
                    val finalNumber = number ?: callerId
                    if (finalNumber != null) {
                        fragment.planNumberTv.text = finalNumber.toDisplayNumber()
                        fragment.planNumberTv.visibility = View.VISIBLE
                    } else {
                        fragment.planNumberTv.visibility = View.GONE
                    }
                }

            }
        }
        if (planRoute.`package` != null) {
            val `package` = planRoute.`package`
            nexus.core.NCPCore.getInstance().getCallKit().callManager.delegate?.getPlanInfo(
                fragment.requireContext(),
                `package`!!.profilePlanID
            ) { name, logoURL, callerId ->
                fragment.activity?.runOnUiThread {
                    fragment.planNameTv.text = name
                    // For a package, the price field shows its available amount, and the min label
                    // is always set.
                    fragment.planPriceTv.text = `package`.available.toString()
                    fragment.planPriceTimeTv.text = fragment.context?.getString(R.string.min)
                    if (logoURL != null) fragment.loadImage(logoURL, fragment.planImg)
                    else fragment.planImg.setImageResource(R.drawable.ic_default_plan)
                    val finalNumber = number ?: callerId
                    if (finalNumber != null) {
                        fragment.planNumberTv.text = finalNumber.toDisplayNumber()
                        fragment.planNumberTv.visibility = View.VISIBLE
                    } else {
                        fragment.planNumberTv.visibility = View.GONE
                    }
                }
            }
        }
    }
}
