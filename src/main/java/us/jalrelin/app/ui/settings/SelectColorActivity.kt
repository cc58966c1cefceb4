/*
 * Colour picker launched for a result. It shows a grid of fixed swatches, each a RowColorItem, and
 * tapping one returns its ARGB value under RESULT_COLOR and closes the screen. The grid starts
 * with four columns. After a configuration change it waits for the next pre-draw pass, then sets
 * six columns on tablets or four otherwise, rebinds every item and scrolls back to the first
 * visible one.
 */
package us.jalrelin.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils

import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowColorItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class SelectColorActivity: BaseActivity() {

	companion object {
		const val RESULT_COLOR = "RESULT_COLOR"

		/**
		 * The caller gets the chosen colour in onActivityResult with the given requestCode, as the
		 * Int extra RESULT_COLOR.
		 */
		fun getInstance(activity: Activity, requestCode: Int) {
			val intent = Intent(activity, SelectColorActivity::class.java)
			activity.startActivityForResult(intent, requestCode)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setActivityTitle(getString(R.string.select_color), true)

		val rootView = FrameLayout(this)
		setContentView(rootView, ViewUtils.frameMatchMatch())
		rootView.setBackgroundColor(theme.getColor("key_mainBackground"))
		val dp5 = AndroidUtils.dp(5f)
		rootView.setPadding(dp5, dp5, dp5, dp5)


		recyclerView = RecyclerView(this)
		rootView.addView(recyclerView, ViewUtils.frameMatchMatch())

		// Four columns are used at creation on any device. The tablet count of six is only applied
		// by fixLayoutInternal after a configuration change.
		layoutManager = GridLayoutManager(this, 4)
		recyclerView.layoutManager = layoutManager
		adapter = ColorAdapter()
		recyclerView.adapter = adapter

	}

	/**
	 * Android calls this only when the activity handles the change itself instead of being
	 * recreated, so here the grid is re-sized in place.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		fixLayout()
	}

	private fun fixLayout()	{
		val obs = recyclerView.viewTreeObserver
		// Deferring to the pre-draw pass applies the new span count once the new configuration has
		// been measured. The listener removes itself, so it runs once per change.
		obs.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
			override fun onPreDraw(): Boolean {
				fixLayoutInternal()
				recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
				// Returning true lets the pending frame draw.
				return true
			}
		})
	}

	private fun fixLayoutInternal()	{
		val tablet = AppUtils.isTablet()
		if (tablet)	{
			layoutManager.spanCount = 6
		}	else	{
			layoutManager.spanCount = 4
		}
		// Rebinds every swatch for the new column count.
		adapter?.notifyDataSetChanged()

		// Scrolling to the first visible position keeps the same swatch at the top after the
		// column count changes. For example, index 12 starts row four with four columns and row
		// three with six.
		val position = layoutManager.findFirstVisibleItemPosition()
		layoutManager.scrollToPosition(position)
	}

	private fun sendResult(color:Int) {
		val intent = Intent()
		intent.putExtra(RESULT_COLOR, color)
		// An embedded activity reports its result through its parent activity; a standalone one
		// sets its own.
		if (parent == null)	{
			setResult(Activity.RESULT_OK, intent)
		}	else	{
			parent.setResult(Activity.RESULT_OK, intent)
		}
		finish()
	}

	private lateinit var layoutManager: GridLayoutManager
	/**
	 * Unlike its lateinit siblings this field is nullable, hence the safe call in
	 * fixLayoutInternal.
	 */
	private var adapter: ColorAdapter? = null
	private lateinit var recyclerView: RecyclerView


	private inner class ColorAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		/**
		 * Twenty fixed ARGB swatches, each with alpha FF so it is fully opaque. toInt() is needed
		 * because hex literals above Int range are typed as Long.
		 */
		val colors = intArrayOf(0xFFFF7700.toInt(), 0xFFF69F19.toInt(), 0xFF34AEC0.toInt(), 0xFF202531.toInt(), 0xFFB7B7B7.toInt(), 0xFF989898.toInt(), 0xFF007AFF.toInt(), 0xFFFFFFFF.toInt(), 0xFF000000.toInt(),
				0xFF9592ED.toInt(), 0xFFD5CEF8.toInt(), 0xFF8BD2CC.toInt(), 0xFFDF516B.toInt(), 0xFF22612C.toInt(), 0xFF244D7B.toInt(), 0xFF3D3B86.toInt(), 0xFF65717D.toInt(), 0xFF18222C.toInt(), 0xFFF36A60.toInt(), 0xFFE7BCEA.toInt())

		override fun getItemCount(): Int {
			return colors.size
		}

		override fun getItemId(position: Int): Long {
			return -1L
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			// Every cell is a new RowColorItem; its colour and click action are filled in when it
			// is bound.
			return ColorViewHolder(RowColorItem(this@SelectColorActivity))
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			val item = holder.itemView as RowColorItem
			item.setBackgroundColor(colors[position])
			// The click listener captures the bound position, and each rebind replaces it with the
			// colour at the holder's current position.
			item.setOnClickListener { sendResult(colors[position]) }
		}

		inner class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view)
	}



}
