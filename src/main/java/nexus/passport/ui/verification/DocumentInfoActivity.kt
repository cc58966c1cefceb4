/*
 * Shows the verification status, description and optional operator notes for one document type,
 * with a button at the bottom that starts the verification steps for that document alone. The
 * document is not passed in the intent but kept in a companion field, which getInstance sets just
 * before launching. The application id, country, set id and coordinates travel as intent extras.
 * onCreate builds the whole layout in code, openSteps reads the extras back, and onActivityResult
 * passes a successful result for request code 500 on to the caller and closes.
 */
package nexus.passport.ui.verification

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.Dimension
import androidx.cardview.widget.CardView

import java.util.ArrayList

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.passport.R
import nexus.passport.methods.DocumentGetSets
import nexus.passport.ui.rows.RowInfoItem

class DocumentInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The companion field lives only in memory. When the activity is created without
        // getInstance having set it, there is nothing to show, so the screen closes before any
        // layout is built.
        if (document == null) {
            finish()
            return
        }

        val p10 = Theme.dp(10f)
        val p5 = Theme.dp(5f)

        val scrollView = ScrollView(this)
        scrollView.layoutParams = ViewUtils.scrollMatchMatch()
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        // Fill viewport stretches the root column to the screen height when the content is short,
        // which lets the weighted column below push the button down.
        scrollView.isFillViewport = true
        setContentView(scrollView)

        setActivityTitle(document!!.info.title, true)

        val rootLyt = LinearLayout(this)
        scrollView.addView(rootLyt, ViewUtils.frameMatchWrap())
        rootLyt.orientation = LinearLayout.VERTICAL

        val mainLinear = LinearLayout(this)
        mainLinear.setPadding(0, p10, 0, 0)
        // Height 0 with weight 1 makes the card column take all vertical space the button does not
        // use. The button therefore sits at the bottom of the screen, or after the cards when they
        // are taller than the screen.
        rootLyt.addView(mainLinear, ViewUtils.linearParams(-1, 0, 1f))
        mainLinear.orientation = LinearLayout.VERTICAL

        // One params object is passed to every card added below, so all cards share the same side
        // and vertical margins.
        val lp = ViewUtils.linearMatchWrap()
        lp.setMargins(ViewUtils.getCardMargin(), p10, ViewUtils.getCardMargin(), p10)

        // The button is created before the cards because the status branch sets its label. It is
        // added to the root only after the cards, so it lies below them.
        val startBtn = Button(this)

        run {
            val card = CardView(this)
            mainLinear.addView(card, lp)
            card.cardElevation = Theme.dp(1f).toFloat()
            card.radius = ViewUtils.getCardRadius()
            card.setCardBackgroundColor(theme.getColor("key_blockView"))

            val lyt = LinearLayout(this)
            card.addView(lyt, ViewUtils.frameMatchWrap())
            lyt.orientation = LinearLayout.VERTICAL

            val row = RowInfoItem(this)
            row.setName(R.string.status)
            row.nameTv.setTextColor(theme.getColor("key_rowTextBlack"))
            row.nameTv.setSingleLine(true)
            row.nameTv.ellipsize = TextUtils.TruncateAt.END
            row.nameTv.setPadding(0, p10, p5, p10)
            row.image.visibility = View.GONE
            lyt.addView(row, ViewUtils.linearMatchWrap())

            // Maps the status to a label, a colour and the button text: NONE gives the send label,
            // and the other three give the resend label. A status matching none of the four
            // strings, or null, leaves the button text and the row value unset here. The approved,
            // rejected and submitted colours are fixed ARGB values rather than theme keys.
            when (document?.status) {
                "APPROVED" -> {
                    startBtn.setText(R.string.resend_document)
                    row.setText(getString(R.string.approved))
                    row.valueTv.setTextColor(-0xff0100)
                }
                "NONE" -> {
                    row.setText(getString(R.string.not_sent))
                    row.valueTv.setTextColor(theme.getColor("key_greyColor"))
                    startBtn.setText(R.string.send_document)
                }
                "REJECTED" -> {
                    startBtn.setText(R.string.resend_document)
                    row.setText(getString(R.string.rejected))
                    row.valueTv.setTextColor(-0x10000)
                }
                "SUBMITTED" -> {
                    startBtn.setText(R.string.resend_document)
                    row.setText(getString(R.string.pending))
                    row.valueTv.setTextColor(-0xe8200)
                }
            }
        }

        run {
            val card = CardView(this)
            mainLinear.addView(card, lp)
            card.cardElevation = Theme.dp(1f).toFloat()
            card.radius = ViewUtils.getCardRadius()
            card.setCardBackgroundColor(theme.getColor("key_blockView"))

            val lyt = LinearLayout(this)
            card.addView(lyt, ViewUtils.frameMatchWrap())
            lyt.orientation = LinearLayout.VERTICAL

            val tv1 = TextView(this)
            lyt.addView(tv1, ViewUtils.linearMatchWrap())
            tv1.typeface = Theme.font_2
            tv1.setText(R.string.info)
            tv1.setTextColor(theme.getColor("key_primaryColor"))
            tv1.setTextSize(Dimension.SP, 16f)
            tv1.setPadding(p10, p5, p10, 0)

            val tv2 = TextView(this)
            lyt.addView(tv2, ViewUtils.linearMatchWrap())
            tv2.typeface = Theme.font_2
            tv2.text = document!!.info.description
            tv2.setTextColor(theme.getColor("key_greyColor"))
            tv2.setTextSize(Dimension.SP, 16f)
            tv2.setPadding(p10, p5, p10, p10)
        }

        // TextUtils.isEmpty is true for both null and an empty string, so the operator notes card
        // appears only when the comment has at least one character.
        if (!TextUtils.isEmpty(document!!.info.comment)) {
            val card = CardView(this)
            mainLinear.addView(card, lp)
            card.cardElevation = Theme.dp(1f).toFloat()
            card.radius = ViewUtils.getCardRadius()
            card.setCardBackgroundColor(theme.getColor("key_blockView"))

            val lyt = LinearLayout(this)
            card.addView(lyt, ViewUtils.frameMatchWrap())
            lyt.orientation = LinearLayout.VERTICAL

            val tv1 = TextView(this)
            lyt.addView(tv1, ViewUtils.linearMatchWrap())
            tv1.typeface = Theme.font_2
            tv1.setText(R.string.operator_notes)
            tv1.setTextColor(theme.getColor("key_primaryColor"))
            tv1.setTextSize(Dimension.SP, 16f)
            tv1.setPadding(p10, p5, p10, 0)

            val tv2 = TextView(this)
            lyt.addView(tv2, ViewUtils.linearMatchWrap())
            tv2.typeface = Theme.font_2
            tv2.text = document!!.info.comment
            tv2.setTextColor(theme.getColor("key_rowTextBlack"))
            tv2.setTextSize(Dimension.SP, 16f)
            tv2.setPadding(p10, p5, p10, p10)
        }

        startBtn.setTextColor(Color.WHITE)
        startBtn.typeface = Theme.font_2
        startBtn.setPadding(Theme.dp(25f), 0, Theme.dp(25f), 0)
        startBtn.background = ViewUtils.getRect(
            theme.getColor("key_primaryColor"),
            Theme.dp(20f)
        )
        // -2 is WRAP_CONTENT, so the button is as wide as its text plus 25dp padding on each side,
        // with a fixed 45dp height and 30dp above and below.
        val lp2 = ViewUtils.linearParams(-2, Theme.dp(45f), 0f)
        lp2.setMargins(0, Theme.dp(30f), 0, Theme.dp(30f))
        lp2.gravity = Gravity.CENTER_HORIZONTAL
        rootLyt.addView(startBtn, lp2)
        startBtn.setOnClickListener {
            openSteps()
        }
    }

    /**
     * Reads back the extras that getInstance stored and hands VerifyStepsActivity a list holding
     * only this document. A missing string extra or an empty document field makes the click do
     * nothing, while missing coordinates fall back to 0.0.
     */
    private fun openSteps() {
        val applicationId = intent.getStringExtra(VerifyStepsActivity.APPLICATION_ID)
            ?: return
        val countryCode = intent.getStringExtra(VerifyStepsActivity.COUNTRY)
            ?: return

        val setId = intent.getStringExtra(VerifyStepsActivity.SET_ID) ?: return
        val lat = intent.getDoubleExtra(VerifyStepsActivity.LATITUDE, 0.0)
        val lng = intent.getDoubleExtra(VerifyStepsActivity.LONGITUDE, 0.0)

        val steps = ArrayList<DocumentGetSets.DocumentType>()
        steps.add(document ?: return)

        VerifyStepsActivity.getInstance(
            this,
            applicationId,
            countryCode,
            lat,
            lng,
            setId,
            steps,
            true
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 500 is handled; any other result leaves the
        // screen open. The reply carries "steps" set to "one" and the document type.
        if (resultCode == RESULT_OK && requestCode == 500) {
            val intent = Intent()
            intent.putExtra("steps", "one")
            intent.putExtra("doc_type", document!!.type)
            // When this activity is embedded in a parent activity, the result is set on the parent
            // so that it reaches the caller.
            if (parent == null) {
                setResult(RESULT_OK, intent)
            } else {
                parent.setResult(RESULT_OK, intent)
            }
            finish()
        }
    }

    companion object {

        // Set by getInstance before the activity is started
        private var document: DocumentGetSets.DocumentType? = null

        fun getInstance(
            activity: Activity,
            document: DocumentGetSets.DocumentType,
            applicationId: String,
            countryCode: String,
            setId: String,
            latitude: Double,
            longitude: Double
        ) {
            this.document = document

            val intent = Intent(activity, DocumentInfoActivity::class.java)
            intent.putExtra(VerifyStepsActivity.APPLICATION_ID, applicationId)
            intent.putExtra(VerifyStepsActivity.COUNTRY, countryCode)
            intent.putExtra(VerifyStepsActivity.LATITUDE, latitude)
            intent.putExtra(VerifyStepsActivity.LONGITUDE, longitude)
            intent.putExtra(VerifyStepsActivity.SET_ID, setId)
            // The caller receives this activity's result under request code 500.
            activity.startActivityForResult(intent, 500)
        }
    }
}
