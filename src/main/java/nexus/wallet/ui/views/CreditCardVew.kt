/*
 * Draws a payment source as a card. A CardView sized from the screen width holds a background
 * image, a header row with logo, name, a description line and a balance block, and a masked number
 * pinned to the bottom. The init block builds and styles this hierarchy once, and showData fills
 * it from a ProfileSourceObject. When the source has a background image, the image-loading
 * callback recolours the header texts to the image's primary colour. Those text colours therefore
 * depend on whether that callback runs and when.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.utils.Utils
import nexus.wallet.utils.loadImage
import org.michaelevans.colorart.library.ColorArt

class CreditCardVew(val ctx: Context) : LinearLayout(ctx) {
    /**
     * Kept as a field because it carries the transition name, which lets shared-element
     * transitions between screens find this card by that name.
     */
    var card = CardView(ctx)
    var bgImage: ImageView
    var logoView: ImageView
    var tvName: TextView
    var tvDesc: TextView
    var balanceTitle: TextView
    var balanceTv: TextView
    var tvNumber: TextView

    init {
        layoutParams = ViewUtils.linearMatchWrap()
        orientation = VERTICAL
        isClickable = true
        isFocusable = true

        // Card width is the display width minus 40dp, matching the 20dp side margins below. Height
        // is 63% of the width. For example, a 1080px screen at 3x density gives 1080 - 120 = 960px
        // wide and (960 * 0.63).toInt() = 604px tall.
        val width = ViewUtils.displaySize(ctx).x - Utils.dp(40f)
        addView(card, ViewUtils.frameNoDp(width, (width * 0.63).toInt(), 0).apply {
            setMargins(Utils.dp(20f), Utils.dp(15f), Utils.dp(20f), Utils.dp(15f))
        })

        
        card.transitionName = ctx.getString(R.string.transition)
        card.radius = Utils.dp(10f).toFloat()
        card.cardElevation = Utils.dp(10f).toFloat()

        bgImage = ImageView(ctx)
        bgImage.scaleType = ImageView.ScaleType.CENTER_CROP
        // Placeholder background, shown until showData loads a source's background image and kept
        // when there is none.
        bgImage.setImageResource(R.drawable.grey_card)
        card.addView(bgImage, ViewUtils.frameMatchMatch())

        val head = LinearLayout(ctx)
        head.orientation = LinearLayout.HORIZONTAL
        head.gravity = Gravity.CENTER_VERTICAL
        head.setPadding(Utils.dp(20f), Utils.dp(10f), Utils.dp(20f), Utils.dp(10f))
        // head is added after bgImage, so inside the CardView's frame it is drawn on top of the
        // image.
        card.addView(head, ViewUtils.frameMatchWrap())

        logoView = ImageView(ctx)
        logoView.setImageResource(R.drawable.ic_tamos)
        head.addView(logoView, ViewUtils.linearParams(40, 40).apply {
            setMargins(0, 0, Utils.dp(15f), 0)
        })

        val nameLyt = LinearLayout(ctx)
        head.addView(nameLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        nameLyt.orientation = LinearLayout.VERTICAL

        tvName = TextView(ctx)
        nameLyt.addView(tvName, ViewUtils.linearMatchWrap())
        tvName.setTextColor(0xFF000000.toInt())
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvName.setTypeface(Theme.font_2, Typeface.BOLD)

        tvDesc = TextView(ctx)
        nameLyt.addView(tvDesc, ViewUtils.linearMatchWrap())
        tvDesc.setTextColor(Theme.getColor("key_primaryColor"))
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvDesc.setTypeface(Theme.font_2)

        val balanceLyt = LinearLayout(ctx)
        head.addView(balanceLyt, ViewUtils.linearWrapWrap())
        balanceLyt.orientation = LinearLayout.VERTICAL
        balanceLyt.gravity = Gravity.CENTER_VERTICAL

        balanceTitle = TextView(ctx)
        balanceTitle.gravity = Gravity.END
        balanceLyt.addView(balanceTitle, ViewUtils.linearMatchWrap())
        // The balance texts start orange; the background-image callback may later replace this
        // colour.
        balanceTitle.setTextColor(ctx.resources.getColor(R.color.orange))
        balanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        balanceTitle.setTypeface(Theme.font_2)
        balanceTitle.text = ctx.getString(R.string.balance)

        balanceTv = TextView(ctx)
        balanceTv.gravity = Gravity.END
        balanceLyt.addView(balanceTv, ViewUtils.linearMatchWrap())
        balanceTv.setTextColor(ctx.resources.getColor(R.color.orange))
        balanceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        balanceTv.setTypeface(Theme.font_2, Typeface.BOLD)


        tvNumber = TextView(ctx)
        // Bottom gravity pins the masked number to the card's lower edge, 10dp from the left and
        // 15dp from the bottom.
        card.addView(tvNumber, ViewUtils.frameMatchWrap(Gravity.BOTTOM).apply {
            leftMargin = Utils.dp(10f)
            bottomMargin = Utils.dp(15f)
        })

        tvNumber.setTextColor(0xFF000000.toInt())
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvNumber.setTypeface(Theme.font_2, Typeface.BOLD)
    }

    fun showData(source: ProfileSourceObject) {
        // Starts empty, so tvNumber is cleared whenever the source has no card last4.
        var number = ""
        val detail = source.sourceInfo

        // tvDesc starts hidden. Only card info or bank info under display makes it visible again.
        tvDesc.visibility = View.GONE
        when(source.type) {
            "generic" -> {
            }
            "primary" -> {
            }
            "secondary" -> {
            }
        }

        source.display?.let { display ->
            display.card?.let { cardSource ->
                cardSource.info?.let {
                    // Card info without a last4 still shows tvDesc but leaves the number blank.
                    number = it.last4?.let { last4 -> "\u00b7\u00b7\u00b7\u00b7 $last4" } ?: ""
                    tvDesc.visibility = View.VISIBLE
                }
            }
        }

        tvNumber.text = number
        detail.backgroundImage?.let {
            // Tint the texts with the primary colour of the loaded background image
            loadImage(it, bgImage, false) { file ->
                val bitmap = BitmapFactory.decodeFile(file)
                // The same primary colour is applied to the balance title, balance, name and
                // description; tvNumber keeps its black colour.
                val colorArt = ColorArt(bitmap)
                balanceTitle.setTextColor(colorArt.primaryColor)
                balanceTv.setTextColor(colorArt.primaryColor)
                tvName.setTextColor(colorArt.primaryColor)
                tvDesc.setTextColor(colorArt.primaryColor)
            }
        }
        // The logo replaces the ic_tamos default only when the source provides one.
        detail.logo?.let { loadImage(it, logoView, true) }
        tvName.text = detail.title

        source.display?.let {
            it.bank?.let { card ->
                card.info?.let {
                    tvDesc.visibility = View.VISIBLE
                }
            }
        }
        // Every source gets the same credit text; only tvDesc's visibility depends on the display
        // data.
        tvDesc.text = ctx.getString(R.string.credit)

        // A null balance hides both the title and the amount. A non-null one shows them again,
        // which matters when the same view is filled with a different source.
        source.balance?.let {
            balanceTv.text = it.formattedAmount(source.currency)
            balanceTitle.visibility = View.VISIBLE
            balanceTv.visibility = View.VISIBLE
        } ?: kotlin.run {
            balanceTitle.visibility = View.GONE
            balanceTv.visibility = View.GONE
        }
    }
}
