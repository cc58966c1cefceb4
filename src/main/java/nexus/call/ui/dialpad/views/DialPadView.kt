package nexus.call.ui.dialpad.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import nexus.call.R

/**
 * The dial pad: the digits field with its buttons, the call rate line and the twelve keys, all
 * from its layout.
 */
class DialPadView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private lateinit var digits: EditText
    private var deleteButton: View? = null
    private var chatButton: View? = null

    /**
     * When false, the digits are only shown: there is no delete or chat button and no cursor.
     */
    var canDigitsBeEdited = false
        set(value) {
            field = value
            deleteButton?.visibility = if (value) VISIBLE else GONE
            chatButton?.visibility = if (value) VISIBLE else GONE
            digits.isClickable = value
            digits.isLongClickable = value
            digits.isFocusableInTouchMode = value
            digits.isCursorVisible = false
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        digits = findViewById(R.id.digits)!!
        deleteButton = findViewById(R.id.deleteButton)
        chatButton = findViewById(R.id.createChat)
    }

    fun getDigits(): EditText = digits

    fun getDeleteButton(): View? = deleteButton

    fun getChatButton(): View? = chatButton

    /**
     * Shows the destination and rate line; it stays hidden while both are empty.
     */
    fun setCallRateInformation(countryName: String?, displayRate: String?, balance: String?) {
        val rateContainer = findViewById<View>(R.id.rate_container) ?: return
        if (TextUtils.isEmpty(countryName) && TextUtils.isEmpty(displayRate)) {
            rateContainer.visibility = GONE
            return
        }
        rateContainer.visibility = VISIBLE
        findViewById<TextView>(R.id.ild_country)?.text = countryName
        findViewById<TextView>(R.id.ild_rate)?.text =
            if (TextUtils.isEmpty(balance)) displayRate else "$displayRate · $balance"
    }

    /**
     * The keys rise into place row by row, the bottom row last.
     */
    fun animateShow() {
        val translation = resources.getDimensionPixelSize(R.dimen.dialpad_key_button_translate_y).toFloat()
        val duration = resources.getInteger(R.integer.dialpad_slide_in_duration).toLong()
        KEY_ROWS.forEachIndexed { row, ids ->
            ids.forEach { id ->
                val key = findViewById<View>(id) ?: return@forEach
                key.translationY = translation
                key.animate().translationY(0f).setInterpolator(AnimUtils.EASE_OUT_EASE_IN)
                    .setStartDelay(row * KEY_DELAY).setDuration(duration).start()
            }
        }
    }

    private companion object {
        const val KEY_DELAY = 33L
        val KEY_ROWS = arrayOf(
            intArrayOf(R.id.one, R.id.two, R.id.three),
            intArrayOf(R.id.four, R.id.five, R.id.six),
            intArrayOf(R.id.seven, R.id.eight, R.id.nine),
            intArrayOf(R.id.star, R.id.zero, R.id.pound),
        )
    }
}
