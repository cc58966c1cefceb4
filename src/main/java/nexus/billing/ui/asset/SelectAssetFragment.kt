/*
 * Lets the user pick an asset, such as a phone number, for a service within a plan, with the whole
 * screen built in code. The plan, the service pair and an optional close callback come in through
 * `getInstance` and live only in fields. When `AssetsView` reports a selection, the plan, service
 * and asset ids go to `selectAsset` on the view model, and the observed `Resource` drives a
 * progress dialog, an error alert or a success dialog. The success dialog's OK button dismisses
 * itself, pops the back stack, then runs the close callback.
 */
package nexus.billing.ui.asset

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.transition.TransitionInflater
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.viewModels

import com.google.android.material.appbar.MaterialToolbar

import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.assets.Asset
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.billing.models.PlanObject
import nexus.billing.ui.rows.AssetsView
import nexus.billing.ui.rows.RowOption
import nexus.core.extentions.toDisplayNumber
import nexus.core.util.Currency
import nexus.core.util.formattedAmount

class SelectAssetFragment : BaseFragment() {
    private val viewModel: SelectAssetViewModel by viewModels()
    /**
     * Set only by `getInstance`. It is not written to `arguments`, so a fragment the system
     * recreates through the empty constructor starts with this null, and the services card is then
     * left without data or a listener.
     */
    private var serviceInfo: Pair<Service, DescriptionObject?>? = null
    /**
     * Read with `!!` when an asset is selected, so it must be non-null by then. `getInstance`
     * always sets it.
     */
    private var planObject: PlanObject? = null
    /**
     * Optional callback. It runs only from the success dialog's OK button, after the back stack
     * has been popped.
     */
    private var closeRunnable: Runnable? = null

    companion object {
        const val TAG = "SelectAssetFragment"

        fun getInstance(
            planObject: PlanObject,
            serviceInfo: Pair<Service, DescriptionObject?>,
            closeRunnable: Runnable? = null
        ) = SelectAssetFragment().apply {
            this.serviceInfo = serviceInfo
            this.planObject = planObject
            // Keeps the same `TAG` constant that callers can use to refer to this fragment.
            setBaseTag(TAG)
            this.closeRunnable = closeRunnable
            // An empty bundle is attached. The plan, service and callback are held only in the
            // fields set above.
            arguments = Bundle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated in `onCreate` so the slide transition is in place before the view is added.
        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view tree is built entirely in code inside nested `also` blocks. The `return
        // rootView` inside them is the method's only exit.
        requireContext().also { context ->
            FrameLayout(context).also { rootView ->
                rootView.fitsSystemWindows = true
                // A clickable root consumes touches, so taps on empty areas do not fall through to
                // views stacked underneath.
                rootView.isClickable = true
                rootView.setBackgroundColor(theme.getColor("key_mainBackground"))
                LinearLayout(context).also { contentVertical ->
                    contentVertical.orientation = LinearLayout.VERTICAL
                    // Animates children as they are added, removed or resized in the vertical
                    // column.
                    contentVertical.layoutTransition = LayoutTransition()
                    rootView.addView(contentVertical, ViewUtils.frameMatchMatch())
                    //setToolbar
                    MaterialToolbar(context).also { toolbar = it }
                    contentVertical.addView(toolbar, ViewUtils.frameMatchWrap())
                    toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
                    toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
                    toolbar.setTitleTextAppearance(
                        context,
                        nexus.appui.R.style.BigTitleToolbar
                    )
                    toolbar.elevation = Theme.dp(5f).toFloat()
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
                    // `SRC_IN` recolours the back arrow to the action bar text colour while
                    // keeping the icon's shape.
                    toolbar.navigationIcon?.setColorFilter(
                        theme.getColor("key_actionBarText"),
                        PorterDuff.Mode.SRC_IN
                    )
                    toolbar.setNavigationOnClickListener {
                        // Back navigation pops the activity's fragment back stack, which is the
                        // same step the success dialog's OK button takes.
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                    //setDescription
                    TextView(context).also { descTv ->
                        contentVertical.addView(descTv, ViewUtils.linearMatchWrap())
                        descTv.text = getString(R.string.select_asset_desc)
                        descTv.setTextColor(theme.getColor("key_greyColor"))
                        descTv.typeface = Theme.font_2
                        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        descTv.setPadding(
                            Theme.dp(20f), Theme.dp(10f),
                            Theme.dp(20f), Theme.dp(10f)
                        )
                    }
                    //setServicesInfo
                    AssetsView(requireContext()).also { servicesCard ->
                        ViewUtils.linearMatchWrap().also { sLp ->
                            sLp.setMargins(Theme.dp(20f), 0, Theme.dp(20f), 0)
                            contentVertical.addView(servicesCard, sLp)
                        }
                        // The title falls back to amount 0 and `Currency.USD` when either is null.
                        // For example, a null `recurringAmount` with a null currency gives 0
                        // formatted as USD, followed by "/" and the `month_little` string.
                        serviceInfo?.let { service ->
                            setTitle(
                                "${
                                    (service.first.recurringAmount ?: 0).formattedAmount(
                                        service.first.currency ?: Currency.USD
                                    )
                                }/${getString(R.string.month_little)}"
                            )
                            servicesCard.showData(service)
                            // The listener is installed only when `serviceInfo` is present, so
                            // without it nothing on the card can trigger a selection.
                            servicesCard.listener = object : AssetsView.AssetsListener {
                                override fun assetSelected(asset: Asset) {
                                    // Each selection makes a new `selectAsset` call and a new
                                    // observer tied to `viewLifecycleOwner`. Those observers stop
                                    // when the view is destroyed, and repeated selections each get
                                    // their own observer.
                                    viewModel.selectAsset(
                                        planObject!!.id, service.first.id, asset.id
                                    ).observe(viewLifecycleOwner) { resource: Resource<PlanObject?> ->
                                        when (resource.status) {
                                            // The inherited `progressDialog` stays visible from
                                            // `LOADING` until an `ERROR` or `SUCCESS` status
                                            // dismisses it. Any other status is ignored.
                                            Resource.Status.LOADING -> {
                                                progressDialog.show()
                                            }

                                            Resource.Status.ERROR -> {
                                                progressDialog.dismiss()
                                                // The alert has no title, only the retry message,
                                                // and the user stays on this screen.
                                                ViewUtils.showAlertDialog(
                                                    requireContext(), null,
                                                    getString(R.string.request_error_repeat)
                                                )
                                            }

                                            Resource.Status.SUCCESS -> {
                                                progressDialog.dismiss()
                                                // The dialog is built from the selected `service`
                                                // and `asset`, not from the `PlanObject` carried by
                                                // the resource.
                                                showAssetDialog(requireContext(), service, asset)
                                            }

                                            else -> {}
                                        }

                                    }
                                }

                            }
                        }
                    }
                }
                return rootView
            }
        }
    }

    /**
     * Builds the success dialog's content as a padded, rounded vertical layout. It shows a title,
     * a number label, a row with the chosen number and recurring amount, a description and an OK
     * button.
     */
    private fun showAssetDialog(
        context: Context, service: Pair<Service, DescriptionObject?>, asset: Asset,
    ) {
        AlertDialog.Builder(context).also { builder ->
            var dialog: AlertDialog? = null
            LinearLayout(context).also { view ->
                view.setPadding(
                    Theme.dp(20f), Theme.dp(20f),
                    Theme.dp(20f), Theme.dp(20f)
                )
                view.orientation = LinearLayout.VERTICAL
                view.background = ViewUtils.getRect(
                    theme.getColor("key_blockView"), Theme.dp(10f)
                )
                TextView(context).also { titleTv ->
                    titleTv.text = getString(R.string.congratulations)
                    titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    titleTv.setTypeface(Theme.font_2, Typeface.BOLD)
                    titleTv.setPadding(0, 0, 0, Theme.dp(5f))
                    titleTv.setTextColor(theme.getColor("key_rowTextBlack"))
                    view.addView(titleTv, ViewUtils.linearMatchWrap())
                }
                //setNumberTitle
                TextView(context).also { numTv ->
                    numTv.text = getString(R.string.phone_number)
                    numTv.setPadding(0, Theme.dp(5f), 0, 0)
                    numTv.setTextColor(theme.getColor("key_rowTextBlack"))
                    numTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    numTv.typeface = Theme.font_2
                    view.addView(numTv, ViewUtils.linearMatchWrap())
                }
                //serviceInfo
                RowOption(context).also { numOption ->
                    numOption.nameTv.text = asset.number.toDisplayNumber()
                    // Unlike the screen title, there is no fallback here. When `recurringAmount`
                    // is null the value text keeps its default, and the currency is passed on as
                    // it is.
                    service.first.recurringAmount?.toInt()?.let { amount ->
                        numOption.valueTv.text =
                            amount.formattedAmount(
                                service.first.currency
                            )
                    }
                    numOption.icon.setImageResource(R.drawable.ic_plan_number)
                    numOption.setPadding(0, Theme.dp(5f), 0, Theme.dp(5f))
                    view.addView(numOption, ViewUtils.linearMatchWrap())
                }
                //setServiceDesc
                TextView(context).also { planDescTv ->
                    planDescTv.setTextColor(theme.getColor("key_rowTextBlack"))
                    planDescTv.text = getString(R.string.plan_registered_desc)
                    planDescTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    planDescTv.typeface = Theme.font_2
                    view.addView(planDescTv, ViewUtils.linearMatchWrap())
                }
                //setOkButton
                Button(context).also { okBtn ->
                    okBtn.background = ViewUtils.getRect(
                        context.resources.getColor(R.color.green), Theme.dp(10f)
                    )
                    okBtn.text = getString(R.string.okay)
                    okBtn.setTextColor(Color.WHITE)
                    okBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    okBtn.typeface = Theme.font_2
                    okBtn.setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
                    okBtn.isAllCaps = false
                    // The button wraps its width, is 40dp tall with zero weight, and `Gravity.END`
                    // places it at the trailing edge with 30dp above it.
                    ViewUtils.linearParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Theme.dp(40f),
                        0f
                    ).also { sLp ->
                        sLp.gravity = Gravity.END
                        sLp.topMargin = Theme.dp(30f)
                        sLp.bottomMargin = Theme.dp(5f)
                        view.addView(okBtn, sLp)
                    }
                    //set clickListener
                    okBtn.setOnClickListener {
                        // The order matters. The dialog closes first, then this fragment is
                        // popped, then the caller's callback runs. `activity?` skips the pop if
                        // the fragment is no longer attached.
                        dialog?.dismiss()
                        activity?.supportFragmentManager?.popBackStack()
                        closeRunnable?.run()
                    }
                }
                builder.setView(view)
                // `create()` must follow `setView` so the built layout becomes the dialog's
                // content.
                dialog = builder.create()
                dialog.show()
            }
        }
    }
}
