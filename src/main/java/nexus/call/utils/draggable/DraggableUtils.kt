package nexus.call.utils.draggable

import android.view.View

object DraggableUtils {
    @JvmStatic
    fun <T : View> setupDraggable(view: T): DraggableView.Builder<T> = DraggableView.Builder(view)
}
