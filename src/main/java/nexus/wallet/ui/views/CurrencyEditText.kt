/*
 * Turns a numeric EditText into an amount field that keeps a currency symbol attached to the typed
 * number and tracks the parsed value. On every non-empty edit, the text watcher does four things
 * in order. It strips the symbol, commas and spaces, and parses the rest into amountAsDouble. It
 * writes the text back with the symbol, placed after the number for TJS and before it otherwise,
 * falling back to the USD symbol when no currency is set. It then notifies listener. Setting
 * currency strips the previous symbol and re-sets the text, so the watcher reformats it with the
 * new symbol.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.setPadding
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.util.Currency
import nexus.wallet.utils.Utils

class CurrencyEditText(val ctx: Context) : AppCompatEditText(ctx) {
    /**
     * Holds the symbol applied by the latest formatting pass. The currency setter needs it to
     * strip the old symbol, because by then currency already holds the new value.
     */
    private var lastSymbol: String = ""
    val roundingPlaces = 2
    private val dec: DecimalFormat = DecimalFormat("0", DecimalFormatSymbols(Locale.US).apply {
        decimalSeparator = '.'
    })
    init {
        inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
        background = ViewUtils.getRect(Theme.addTrans(Theme.getColor("key_greyColor"),50),Utils.dp(8f), Theme.getColor("key_dividerGrey"))
        textSize = 18f
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setTextColor(Theme.getColor("key_rowTextBlack"))
        setHintTextColor(Theme.getColor("key_greyColor"))
        setPadding(Utils.dp(10f))
        addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    val text = s.toString()
                    if (text.isNotEmpty()) {
                        // The watcher is detached while the text is rewritten so the setText calls
                        // below do not re-enter this method. It is reattached at the end and in
                        // the catch.
                        removeTextChangedListener(this)
                        val sym = currency?.symbol ?: Currency.USD.symbol
                        lastSymbol = sym
                        var str = text.replace("[$sym, ]".toRegex(), "")
                        if (str.trim().isEmpty()) {
                            str = if (currency == Currency.TJS) "0 $sym" else "${sym}0"
                            setText(str)
                            setSelection(getText()?.length ?: 0)
                            amountAsDouble = 0.0
                        } else {
                            // Drops one leading zero left by the placeholder. For example, "$0"
                            // followed by typing 5 gives "05", which becomes "5".
                            if (str.startsWith("0") && str.length > 1) {
                                str = str.substring(1)
                            }
                            amountAsDouble = (if (str.isNotEmpty()) str.toDouble() else 0.0)
                            val con = if (currency == Currency.TJS) "$str $sym" else "$sym$str"
                            setText(con.trim())
                            setSelection(if (currency == Currency.TJS) con.length - (Currency.TJS.symbol.length + 1) else con.length)
                        }
                        // Passes the text as it was typed, before the symbol was re-added.
                        if (listener != null) listener!!.amountChanged(text)
                        addTextChangedListener(this)
                    }
                }catch (e : Exception){
                    // A parse failure such as "1.2.3" lands here. The text stays as typed,
                    // amountAsDouble keeps its prior value, and the watcher is reattached.
                    Log.e("CurrencyEditText", "onTextChanged: $e", )
                    addTextChangedListener(this)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }
    var currency: Currency? = null
        set(value) {
            field = value
            var str = text.toString()
            str =  str.replace("[$lastSymbol, ]".toRegex(),"")
            setText(str)
        }
    var listener: AmountChangeListener? = null
    var amountAsDouble : Double? = null

    fun setPlaceHolder(placeHolder: String) {
    }

    // The setter and getter forms the screens call.
    @JvmName("currencySet") fun setCurrency(currency: Currency?) { this.currency = currency }
    @JvmName("listenerSet") fun setListener(listener: AmountChangeListener?) { this.listener = listener }
    @JvmName("amountAsDoubleOf") fun getAmountAsDouble() = amountAsDouble

    fun interface AmountChangeListener{
        fun amountChanged(text : String)
    }
}
