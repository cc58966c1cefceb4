package nexus.chatui.widgets.emoji.ui

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.PopupWindow

object Utils {

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int =
        (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics) + 0.5f).toInt()

    @JvmStatic
    fun screenHeight(activity: Activity): Int = dpToPx(activity, activity.resources.configuration.screenHeightDp.toFloat())

    /**
     * The part of the window that is not covered by the keyboard or system bars.
     */
    @JvmStatic
    fun windowVisibleDisplayFrame(activity: Activity): Rect {
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        return rect
    }

    @JvmStatic
    fun removeOnGlobalLayoutListener(view: View, listener: ViewTreeObserver.OnGlobalLayoutListener) {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    /**
     * Some windows shift a popup shown at a location; this moves it back to the point when it was
     * placed elsewhere.
     */
    @JvmStatic
    fun fixPopupLocation(popupWindow: PopupWindow, desiredLocation: Point) {
        popupWindow.contentView.post {
            val actual = IntArray(2)
            popupWindow.contentView.getLocationOnScreen(actual)
            if (actual[0] != desiredLocation.x || actual[1] != desiredLocation.y) {
                popupWindow.update(
                    desiredLocation.x + desiredLocation.x - actual[0],
                    desiredLocation.y + desiredLocation.y - actual[1], -1, -1
                )
            }
        }
    }
}
