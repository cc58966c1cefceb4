/*
 * Fetches SMS plan routes for a phone number from the controller delegate. If the SMS layout is
 * still visible, it stores them and shows the plan of the first route.
 */
package nexus.chatui.widgets.chat

import android.view.View
import nexus.chatui.ChatPlanRoute
import nexus.chatui.ChatUiController

internal suspend fun ChatEnterView.loadSmsPlanRoutes(phoneNumber: String) {
    val controller = ChatUiController.delegate ?: return
    val routes = controller.planRoutes(ChatPlanRoute.RouteType.sms, phoneNumber, null) ?: return
    if (smsLyt.visibility == View.GONE) return

    planRoutes = routes
    // An empty list still replaces planRoutes, but no plan is shown.
    val fRoute = routes.firstOrNull() ?: return

    if (fRoute.route != null) {
        ChatUiController.delegate?.getPlanInfo(
            activity,
            fRoute.route!!.profilePlanID
        ) { title, icon, number ->
            setPlan(fRoute.route!!.profilePlanID, title, icon, number, false)
        }
    } else {
        // A package plan is used only when the first route has no route plan, and setPlan's last
        // argument marks it as a package.
        if (fRoute.`package` != null) {
            ChatUiController.delegate?.getPlanInfo(
                activity,
                fRoute.`package`!!.profilePlanID
            ) { title, icon, number ->
                setPlan(fRoute.`package`!!.profilePlanID, title, icon, number, true)
            }
        }
    }
}
