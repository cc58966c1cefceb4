/*
 * Shows a clear icon as a relative compound drawable at the start or end while the field holds
 * text. A TextWatcher calls updateIcon after every edit, and the iconLocation setter does the same
 * when the side changes. onTouchEvent turns an ACTION_UP inside the icon's area into emptying the
 * text, and the watcher then hides the icon.
 */
package nexus.chatui.widgets

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import nexus.appui.Theme
import nexus.chatui.R

/**
 * Edit field with a clear icon, shown while there is text, on the side iconLocation names.
 * Tapping the icon empties the field.
 */
class ClearableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    enum class Location { LEFT, RIGHT }

    var iconLocation = Location.RIGHT
        set(value) {
            field = value
            updateIcon()
        }

    /**
     * The drawable is mutated so its tint does not carry over to other uses of ic_close. Bounds
     * are set by hand because setCompoundDrawablesRelative draws with the drawable's own bounds.
     */
    private val clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_close)!!.mutate().also {
        it.setBounds(0, 0, Theme.dp(20f), Theme.dp(20f))
        it.setTint(Theme.getColor("key_greyColor"))
    }

    init {
        compoundDrawablePadding = Theme.dp(8f)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateIcon()
        })
    }

    private fun updateIcon() {
        val icon = if (text.isNullOrEmpty()) null else clearIcon
        val d = compoundDrawablesRelative
        // Keeps the top and bottom drawables and clears the other side, so moving the icon never
        // leaves it on both sides.
        if (iconLocation == Location.LEFT) setCompoundDrawablesRelative(icon, d[1], null, d[3])
        else setCompoundDrawablesRelative(null, d[1], icon, d[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!text.isNullOrEmpty() && event.action == MotionEvent.ACTION_UP) {
            // The hit zone is the icon plus padding: 20dp + 8dp = 28dp in from the padded edge.
            val iconWidth = clearIcon.bounds.width() + compoundDrawablePadding
            val onIcon = if (iconLocation == Location.LEFT) event.x <= paddingStart + iconWidth
            else event.x >= width - paddingEnd - iconWidth
            if (onIcon) {
                setText("")
                // Returning true keeps the release from reaching the default handling.
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
