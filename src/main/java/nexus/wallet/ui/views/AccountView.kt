/*
 * Shows a payment source or currency as a horizontal row: a logo, a title with an optional
 * masked-number line under it, a right-aligned amount and a trailing arrow. The init block builds
 * and styles every child view once. After that, the three showData overloads and prepareForReuse
 * only change text, images and visibility. Each showData clears the logo and texts before filling
 * them, so a reused row never keeps values from its previous item.
 */
package nexus.wallet.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.util.Currency
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.common.Transaction
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.utils.Utils
import nexus.wallet.utils.loadImage

@SuppressLint("SetTextI18n")
class AccountView(val ctx: Context) : LinearLayout(ctx) {
    /**
     * Holds a caller-set string; nothing in this class reads or writes it.
     */
    var tag: String? = null

    val logoView: ImageView
    val nameTv: TextView
    val detailTv: TextView
    val infoTv: TextView
    val arr: ImageView

    init {
        // p is 10dp in pixels. It is reused as the row padding, the logo's end margin and the text
        // paddings, so changing it shifts spacing across the whole row.
        val p = Utils.dp(10f)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(p, p, p, p)
        // Rounded background: the grey theme colour passed through Theme.addTrans with 50, 8dp
        // corners and a 1dp stroke in the divider colour.
        background = ViewUtils.getRect(Theme.addTrans(Theme.getColor("key_greyColor"), 50), Utils.dp(8f), Theme.getColor("key_dividerGrey"), Theme.dp(1f))

        logoView = ImageView(ctx)
        addView(logoView, ViewUtils.linearParams(40, 40).apply {
            marginStart = Utils.dp(5f)
            marginEnd = p
        })

        val line = LinearLayout(ctx)
        line.orientation = LinearLayout.VERTICAL
        // Width 0 with weight 1 gives the text column all space left after the logo, amount and
        // arrow, so a long title ellipsizes instead of pushing the amount off the row.
        addView(line, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        nameTv = TextView(ctx)
        line.addView(nameTv, ViewUtils.linearMatchWrap())
        nameTv.maxLines = 1
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        nameTv.typeface = Theme.font_2
        nameTv.setPadding(0, 0, p, 0)

        detailTv = TextView(ctx)
        line.addView(detailTv, ViewUtils.linearMatchWrap())
        detailTv.maxLines = 1
        // Hidden by default; only the ProfileSourceObject overload shows it, and only when a card
        // or bank last4 is present.
        detailTv.visibility = GONE
        detailTv.ellipsize = TextUtils.TruncateAt.END
        detailTv.setTextColor(Theme.getColor("key_greyColor"))
        detailTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        detailTv.typeface = Theme.font_2
        detailTv.setPadding(p, 0, p, 0)

        infoTv = TextView(ctx)
        addView(infoTv, ViewUtils.linearWrapWrap())
        infoTv.maxLines = 1
        infoTv.ellipsize = TextUtils.TruncateAt.END
        infoTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        infoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        infoTv.typeface = Theme.font_2

        arr = ImageView(ctx)
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_primaryColor"))
        addView(arr, ViewUtils.linearParams(25, 25))
    }

    /**
     * An explicit amount takes priority over the profile's balance; if both are null, infoTv stays
     * visible but empty. If both card and bank have a last4, the bank one is shown because its
     * branch runs second and overwrites the text. A non-null wallet hides the detail line whatever
     * card or bank set before it.
     */
    @SuppressLint("SetTextI18n")
    fun showData(profile: ProfileSourceObject, amount: Transaction.Amount? = null) {
        logoView.setImageDrawable(null)
        nameTv.text = ""
        infoTv.text = ""
        infoTv.visibility = View.VISIBLE
        detailTv.text = ""
        detailTv.visibility = View.GONE

        if (amount != null) {
            infoTv.text = amount.amount.formattedAmount(amount.currency)
            infoTv.setTypeface(Theme.font_2, Typeface.BOLD)
        } else profile.balance?.let {
            infoTv.text = it.formattedAmount(profile.currency)
            infoTv.setTypeface(Theme.font_2, Typeface.BOLD)
        }

        nameTv.text = profile.sourceInfo.title
        // When there is no logo, logoView stays cleared from the reset above.
        profile.sourceInfo.logo?.let {
            loadImage(it, logoView)
        }

        profile.display?.let {
            it.card?.info?.let { card ->
                card.last4?.let {
                    detailTv.text = "\u00b7\u00b7\u00b7\u00b7 $it"
                    detailTv.visibility = View.VISIBLE
                }
            }
            it.bank?.info?.let { bank ->
                bank.last4?.let {
                    detailTv.text = "\u00b7\u00b7\u00b7\u00b7 ${it }"
                    detailTv.visibility = View.VISIBLE
                }
            }
            it.wallet?.let {
                detailTv.visibility = View.GONE
            }
        }
    }

    /**
     * The title falls back to source.type when detail.title is null. The amount is shown only when
     * one is passed. A missing logo falls back to the bundled ic_tamos drawable instead of staying
     * blank.
     */
    fun showData(source: Source, detail: Descriptions, amount: Transaction.Amount? = null) {
        logoView.setImageDrawable(null)
        nameTv.text = ""
        infoTv.text = ""
        infoTv.visibility = View.VISIBLE
        detailTv.visibility = View.GONE

        nameTv.text = detail.title ?: source.type
        if (amount != null) {
            infoTv.text = amount.amount.formattedAmount(amount.currency)
            infoTv.setTypeface(Theme.font_2, Typeface.BOLD)
        }
        detail.logo?.let {
            loadImage(it, logoView)
        } ?: logoView.setImageResource(R.drawable.ic_tamos)
    }

    /**
     * Shows only the currency name and hides the amount column; another showData or
     * prepareForReuse is needed to make infoTv visible again.
     */
    fun showData(currency: Currency) {
        logoView.setImageDrawable(null)
        nameTv.text = ""
        infoTv.text = ""
        detailTv.text = ""
        infoTv.visibility = View.GONE
        nameTv.text = currency.name
    }

    /**
     * Restores the empty state the showData overloads start from: no logo, blank texts, amount
     * column visible and detail line hidden.
     */
    fun prepareForReuse() {
        logoView.setImageDrawable(null)
        nameTv.text = ""
        infoTv.text = ""
        infoTv.visibility = View.VISIBLE
        detailTv.text = ""
        detailTv.visibility = View.GONE
    }
}
