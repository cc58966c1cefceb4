/*
 * Shows a map either as a viewer for one fixed point or, in picker mode, as a chooser whose chosen
 * place is returned to the caller. In picker mode, each time the camera stops, the center is
 * reverse-geocoded for the address label. If the center is at least 250 m from the last search, a
 * remote venue search also refills allPlaces, which the search box filters into showedPlaces for
 * PlacesAdapter. Results produced on IO or network threads are applied on the main thread and
 * dropped when a newer center or search has replaced them. Send or a tapped venue ends the
 * activity through sendLocation.
 */
package nexus.chatui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.IOException
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.chatui.ChatConstants
import nexus.chatui.R
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.utils.LocationUtils
import nexus.chatui.widgets.chat.ChatEnterView
import nexus.chatui.widgets.rows.RowAddressItem
import nexus.core.NCPCore
import nexus.core.methods.NetworkObject
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Forwards lifecycle calls to mapView only after mapsInitialized, and tracks onResumeCalled so a
 * map created after onResume can still be resumed.
 */
class MapActivity : BaseActivity() {

	private lateinit var ivMarker: ImageView
	private val PERM_CODE = 11
	/**
	 * Center last passed to setLocation; geocoder replies for any other center are discarded, and
	 * Send falls back to it.
	 */
	private var currLatLng: LatLng? = null
	private lateinit var geocoder: Geocoder
	/**
	 * Geocoder results for currLatLng, at most 5; empty when the lookup found none or failed.
	 */
	private val addresses = ArrayList<Address>()
	internal var mMap: GoogleMap? = null
	internal var picker: Boolean = false
	internal var tvAddress: TextView? = null
	/**
	 * Index into the map-type dialog's four choices, 0 to 3, so the dialog opens with the current
	 * one checked.
	 */
	private var mapType: Int = 0
	private val MENU_SEND = 1
	internal var mapView: MapView? = null
	/**
	 * Point shown in viewer mode; stays 0.0 in picker mode or when the intent has no extras.
	 */
	private var extraLat = 0.0
	private var extraLng = 0.0
	/**
	 * Set when the user is sent to location settings, so onResume can retry findMyLocation on
	 * return.
	 */
	private var gpsOpened = false
	private var onResumeCalled = false
	private var mapsInitialized = false
	/**
	 * allPlaces holds every venue of the latest search; showedPlaces is the filtered subset
	 * PlacesAdapter binds.
	 */
	internal val allPlaces = ArrayList<Places.Venue>()
	internal val showedPlaces = ArrayList<Places.Venue>()
	internal var adapter: PlacesAdapter? = null
	/**
	 * Point of the latest venue search; publishPlaces compares against it by identity to reject
	 * replies of older searches.
	 */
	private var lastSearchLocation: Location? = null
	private lateinit var sheetBehavior: BottomSheetBehavior<View>
	internal lateinit var tvResult: TextView


	/**
	 * Builds the whole view tree in code, reads the intent extras, then creates the map
	 * asynchronously.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val typeface = Theme.font_2
		val p = Theme.dp(10f)

		val layout = CoordinatorLayout(this)
		layout.layoutParams = ViewUtils.coordinatMatchMatch()
		setContentView(layout)
		setActivityTitle(getString(R.string.location), true)
		mapView = MapView(this)
		val mapParams = ViewUtils.coordinatMatchMatch()
		if (picker)
			mapParams.setMargins(0, 0, 0, Theme.dp(60f))
		layout.addView(mapView, mapParams)


		val img = ImageView(this).apply {
			adjustViewBounds = true
		}
		layout.addView(img, ViewUtils.coordinatMatchWrap())


		tvAddress = TextView(this)
		val layParams = ViewUtils.coordinatWrapWrap()
		layParams.gravity = Gravity.CENTER
		val m = Theme.dp(5f)
		// With center gravity, the 110 dp bottom margin shifts the label upward from the map
		// center where the pin sits.
		layParams.setMargins(m, m, m, Theme.dp(110f))
		layout.addView(tvAddress, layParams)
		tvAddress!!.run {
			this.typeface = Theme.font_2
			setBackgroundResource(R.drawable.bg_rounded_corner)
			setPadding(Theme.dp(4F), Theme.dp(2F), Theme.dp(4F), Theme.dp(2F))
			gravity = Gravity.CENTER
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
			visibility = View.GONE
		}


		ivMarker = ImageView(this)
		val markerParams = ViewUtils.coordinatWrapWrap()
		markerParams.gravity = Gravity.CENTER
		layout.addView(ivMarker, markerParams)
		ivMarker.run {
			// The 38 dp bottom padding raises the pin image above the exact center; the camera
			// listeners switch it between 38 and 48 dp.
			setPadding(0, 0, 0, Theme.dp(38f))
			setImageResource(R.drawable.ic_marker)
		}


		val topBtns = LinearLayout(this)
		topBtns.orientation = LinearLayout.VERTICAL
		topBtns.background = ViewUtils.getRect(theme.getColor("key_actionBar"), p)
		val laypa = ViewUtils.coordinatWrapWrap()
		laypa.gravity = Gravity.END
		laypa.setMargins(0, Theme.dp(15f), Theme.dp(20f), 0)
		layout.addView(topBtns, laypa)

		val optionBtn = ImageView(this)
		topBtns.addView(optionBtn, ViewUtils.linearParams(40, 40))
		optionBtn.run {
			setImageResource(R.drawable.ic_info_black_24dp)
			setColorFilter(theme.getColor("key_primaryColor"))
			setBackgroundResource(ViewUtils.selectableResId(this@MapActivity))
			isClickable = true
			setPadding(p, 0, p, 0)
			setOnClickListener {
				val types = arrayOf(getString(R.string.menu_map), getString(R.string.menu_satellite), getString(R.string.menu_hybrid), getString(R.string.terrain))
				val b = AlertDialog.Builder(this@MapActivity)
				b.run {
					setTitle(R.string.map_type)
					// The checked index i follows the order of types: 0 normal, 1 satellite, 2
					// hybrid, 3 terrain.
					setSingleChoiceItems(types, mapType) { d, i ->
						mapType = i
						when (mapType) {
							0 -> mMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
							1 -> mMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
							2 -> mMap?.mapType = GoogleMap.MAP_TYPE_HYBRID
							3 -> mMap?.mapType = GoogleMap.MAP_TYPE_TERRAIN
						}
						d.dismiss()
					}
				}
				dialog = b.create().also { it.show() }
			}
		}

		val myLocationBtn = ImageView(this)
		topBtns.addView(myLocationBtn, ViewUtils.linearParams(40, 40))
		myLocationBtn.run {
			setImageResource(R.drawable.ic_my_location_black_24dp)
			setColorFilter(theme.getColor("key_primaryColor"))
			setPadding(p, 0, p, 0)
			setBackgroundResource(ViewUtils.selectableResId(this@MapActivity))
			isClickable = true
			setOnClickListener {
				findMyLocation()
			}
		}


		val bottomSheet = LinearLayout(this)
		bottomSheet.id = R.id.map_sheet_id
		// -1 is MATCH_PARENT: a full-width sheet 320 dp tall, of which 140 dp shows when
		// collapsed.
		val sheetParams = CoordinatorLayout.LayoutParams(-1, Theme.dp(320f)).apply {
			sheetBehavior = BottomSheetBehavior()
			sheetBehavior.peekHeight = Theme.dp(140f)
			behavior = sheetBehavior
		}

		bottomSheet.run {
			orientation = LinearLayout.VERTICAL
			background = ViewUtils.getRect(theme.getColor("key_blockView"), Theme.dp(15f), Theme.dp(15f), 0, 0)
			layout.addView(this, sheetParams)
		}
		mapParams.anchorId = R.id.map_sheet_id
		mapParams.anchorGravity = Gravity.TOP


		val arr = ImageView(this)
		val arrParams = ViewUtils.linearParams(25, 25)
		arrParams.gravity = Gravity.CENTER_HORIZONTAL
		bottomSheet.addView(arr, arrParams)
		arr.run {
			setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp)
			setColorFilter( theme.getColor("key_greyColor"))
		}


		val edt = EditText(this)
		edt.run {

			setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
			setHint(R.string.search_location_desc)
			setHintTextColor(theme.getColor("key_greyColor"))
			setTextColor( theme.getColor("key_rowTextBlack"))
			background = ViewUtils.getRect(0x8096989A.toInt(), p)
			setPadding(Theme.dp(5f), p, Theme.dp(5f), p)
			isSingleLine = true
			isSelected = false
			val drw = ContextCompat.getDrawable(this@MapActivity, R.drawable.ic_search)
			setCompoundDrawablesWithIntrinsicBounds(drw, null, null, null)
		}

		val edtParams = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(40f), 0f)
		edtParams.setMargins(Theme.dp(20f), 0, Theme.dp(20f), p)
		bottomSheet.addView(edt, edtParams)
		edt.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

			// Case-insensitive substring match on venue name or state; an empty query shows every
			// venue. For example, "caf" keeps a venue named "Café Central". The no-results label
			// appears when nothing matches.
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				showedPlaces.clear()
				val text = s!!.toString().trim().lowercase(Locale.getDefault())
				if (text.isNotEmpty()) {
					showedPlaces.addAll(allPlaces.filter {
						it.name?.lowercase(Locale.getDefault())?.contains(text) == true || it.location?.state?.lowercase(Locale.getDefault())?.contains(text) == true
					})
				} else showedPlaces.addAll(allPlaces)
				adapter?.notifyDataSetChanged()
				tvResult.visibility = if (showedPlaces.size > 0) View.GONE else View.VISIBLE
			}

			override fun afterTextChanged(s: Editable?) {}

		})



		val frame = FrameLayout(this)
		// Zero height with weight 1 lets the list fill the rest of the sheet below the search box.
		bottomSheet.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
		val list = RecyclerView(this)
		list.layoutManager = LinearLayoutManager(this)
		frame.addView(list, -1, -1)


		tvResult = TextView(this)
		tvResult.setText(R.string.no_results)
		tvResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
		tvResult.typeface = typeface
		tvResult.setTextColor(theme.getColor("key_greyColor"))
		val restParams = ViewUtils.frameWrapWrap()
		restParams.setMargins(0, Theme.dp(20f), 0, 0)
		restParams.gravity = Gravity.CENTER_HORIZONTAL
		frame.addView(tvResult, restParams)

		adapter = PlacesAdapter()
		list.run {
			addItemDecoration(SpaceItemDecoration(Theme.dp(50f)))
			adapter = this@MapActivity.adapter
		}


		geocoder = Geocoder(applicationContext, Locale.getDefault())

		// Picker mode comes only from the PICKER extra; without extras the activity is a viewer at
		// 0,0.
		if (intent.extras != null) {

			picker = intent.getBooleanExtra(PICKER, false)
			if (!picker) {
				extraLat = intent.getDoubleExtra(LAT, 0.0)
				extraLng = intent.getDoubleExtra(LNG, 0.0)
			} else {
				setActivityTitle(getString(R.string.send_location), true)
			}
		}


		// The viewer has neither the search sheet nor the my-location button.
		if (!picker) {
			bottomSheet.visibility = View.GONE
			myLocationBtn.visibility = View.GONE
		}

		// MapView.onCreate is attempted on an IO thread with failures ignored. The map is then
		// created again on the main thread, where initialization, getMapAsync and any missed
		// onResume happen.
		CoroutineScope(Dispatchers.IO).launch {

			try {
				mapView?.onCreate(null)
			} catch (ignored: Exception) {
			}

			withContext(Dispatchers.Main) {
				if (mapView != null)
					try {
						mapView!!.onCreate(null)
						MapsInitializer.initialize(this@MapActivity)
						// ADDRESS becomes the title of the viewer's marker.
						mapView!!.getMapAsync { googleMap -> mMap = googleMap;onMapInit(intent.getStringExtra(ADDRESS)) }
						mapsInitialized = true
						// onResume may already have run before this block, so the map is resumed
						// here instead.
						if (onResumeCalled)
							mapView!!.onResume()

					} catch (e: Exception) {
						Log.e(TAG, "onCreate: ", e)
					}
			}
		}
		edt.clearFocus()
	}

	/**
	 * Installs the camera listeners and hides the built-in controls. It then either centers on the
	 * device location (picker) or drops a titled marker at the given point (viewer).
	 */
	fun onMapInit(address: String?) {
		if (mMap == null) return


		// On each camera stop the pin drops back, and in picker mode only, the new center drives
		// setLocation.
		mMap!!.setOnCameraIdleListener {
			ivMarker.setPadding(0, 0, 0, Theme.dp(38f))
			if (!picker) return@setOnCameraIdleListener
			setLocation(mMap!!.cameraPosition.target)
		}
		// Lift the marker while the camera is moving
		mMap!!.setOnCameraMoveListener {
			tvAddress!!.visibility = View.GONE
			ivMarker.setPadding(0, 0, 0, Theme.dp(48f))
		}


		mMap!!.uiSettings.isMyLocationButtonEnabled = false
		mMap!!.uiSettings.isZoomControlsEnabled = false
		mMap!!.uiSettings.isCompassEnabled = false
		if (picker)
			findMyLocation()
		else {
			// The viewer uses a real map marker, so the fixed center pin is hidden.
			ivMarker.visibility = View.GONE
			try {
				val marker = mMap!!.addMarker(MarkerOptions().position(LatLng(extraLat, extraLng)).title(address).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)))
				marker?.showInfoWindow()
			} catch (e: Exception) {
				e.printStackTrace()
			}

			// Zoom is 4 levels below the map's maximum; with a maximum of 21 the camera uses 17.
			val cue = CameraUpdateFactory.newLatLngZoom(LatLng(extraLat, extraLng), mMap!!.maxZoomLevel - 4)
			mMap!!.moveCamera(cue)
		}
	}


	/**
	 * Records the center first so late geocoder replies can be matched against it. It then starts
	 * the venue search and a reverse geocode of up to 5 addresses off the main thread.
	 */
	private fun setLocation(latLng: LatLng) {
		currLatLng = latLng
		// The Location object is built only so getNearbyPlaces can measure distanceTo the last
		// search point.
		val location = Location("network")
		location.latitude = latLng.latitude
		location.longitude = latLng.longitude
		getNearbyPlaces(location)

		CoroutineScope(Dispatchers.IO).launch {

			try {

				// A null result from the geocoder is treated as no addresses.
				val found = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 5) ?: emptyList()
				withContext(Dispatchers.Main) {
					// A result for an older center is dropped.
					if (latLng != currLatLng) return@withContext
					addresses.run {
						clear()
						addAll(found)
					}
					if (addresses.isNotEmpty()) {
						if (picker) {

							tvAddress!!.visibility = View.VISIBLE
							tvAddress!!.text = addresses.first().getAddressLine(0)
						}
					} else {
						tvAddress!!.visibility = View.GONE
						tvAddress!!.text = ""

					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
				// A failed lookup leaves no address, so Send does not use one of an older center.
				withContext(Dispatchers.Main) { if (latLng == currLatLng) addresses.clear() }
			}
		}
	}

	/**
	 * Clears both lists and the list view at once, then posts the search request. Each reply
	 * refills the lists through publishPlaces.
	 */
	private fun getNearbyPlaces(location: Location) {
		// Skip the lookup while still within 250 m of the last searched point
		if (lastSearchLocation != null && location.distanceTo(lastSearchLocation!!) < 250)
			return

		// Set before the request so replies from earlier searches fail the identity check in
		// publishPlaces.
		lastSearchLocation = location

		allPlaces.clear()
		showedPlaces.clear()
		adapter?.notifyDataSetChanged()
		// Locale.US keeps "." as the decimal separator, and %f gives six decimals, e.g.
		// "48.858400,2.294500".
		val url = String.format(Locale.US, ChatConstants.FOURSQUARE_API, ChatConstants.FOURSQUARE_API_VERSION, ChatConstants.FOURSQUARE_CLIENT_ID, ChatConstants.FOURSQUARE_CLIENT_SECRET, String.format(Locale.US,  "%f,%f", location.latitude, location.longitude))
		val networkController = NCPCore.getInstance().getNetwork()
		try {
			// Callbacks run on an OkHttp worker thread. Every outcome for the current search copies
			// allPlaces into showedPlaces on the main thread and posts NearbyPlacesRefresh, so the
			// list always leaves its cleared state.
			networkController.apiClient.newCall(Request.Builder()
					.post(RequestBody.create("UTF-8".toMediaTypeOrNull(), ""))
					.url(url)
					.build())
					.enqueue(object : Callback {
						override fun onFailure(call: Call, e: IOException) {
							Logger.log(networkController.TAG, e, false)
							publishPlaces(location, null)

						}

						override fun onResponse(call: Call, response: Response) {
							// The body is read once; a missing body or a non-success code counts
							// as failure.
							val resultBody = response.body?.string()
							if (response.isSuccessful && resultBody != null)
								try {

									val adapterDecode = networkController.core.json.adapter(Places::class.java)
									val places = adapterDecode.fromJson(resultBody)
									publishPlaces(location, places?.response?.venues)

								} catch (e: Exception) {
									Logger.log("${networkController.TAG}:DecodeError", e, false)
									publishPlaces(location, null)
								}
							else {
								publishPlaces(location, null)
							}
						}
					})
		} catch (e: Exception) {
			Logger.log("${networkController.TAG}:requestError", e)
			// Reached when the request cannot be built or enqueued. Both lists stay empty, so the
			// refresh shows the no-results label.
			showedPlaces.addAll(allPlaces)
			runOnUiThread(NearbyPlacesRefresh(this))
		}
	}

	/**
	 * Runs on the main thread so both lists are only touched there; replies for any location
	 * object other than lastSearchLocation are discarded. Null venues leave allPlaces empty.
	 */
	private fun publishPlaces(location: Location, venues: Array<Places.Venue>?) {
		runOnUiThread {
			if (location !== lastSearchLocation) return@runOnUiThread
			venues?.let { allPlaces.addAll(it) }
			// Copies all venues unfiltered; the search-box filter applies again on its next text
			// change.
			showedPlaces.addAll(allPlaces)
			runOnUiThread(NearbyPlacesRefresh(this))
		}
	}

	/**
	 * Rounds to the given number of decimal places. For round(12.3456, 2): factor is 100, 1234.56
	 * rounds to 1235, and the result is 12.35.
	 */
	fun round(value: Double, places: Int): Double {
		require(places >= 0) { "Failed requirement." }
		val factor = Math.pow(10.0, places.toDouble()).toLong()
		return (value * factor).roundToInt().toDouble() / factor
	}

	/**
	 * Proceeds only when location permission is granted and GPS is on. Otherwise
	 * onRequestPermissionsResult with PERM_CODE, or onResume after the settings screen, calls it
	 * again.
	 */
	private fun findMyLocation() {
		try {
			if (AppPermissionUtils.checkLocationPermission(this@MapActivity, PERM_CODE)
					&& isGPSEnabled(this@MapActivity, true)) {
				mMap?.isMyLocationEnabled = true
				LocationUtils.getInstance(this@MapActivity).getLocation {
					if (it != null) {
						val latLng = LatLng(it.latitude, it.longitude)
						// The fix may come before the map is ready (the button is there at once).
						mMap?.let { map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, map.maxZoomLevel - 4)) }
						// The device fix drives setLocation directly, in addition to the
						// camera-idle path.
						setLocation(latLng)
					}
				}
			}
		} catch (e: Exception) {
			Log.e(TAG, "findMyLocation: ", e)
		}

	}


	/**
	 * Checks only the GPS provider. With withDialog it also offers the location settings screen
	 * and sets gpsOpened so onResume can retry.
	 */
	fun isGPSEnabled(mContext: Context, withDialog: Boolean): Boolean {
		var locationManager: LocationManager? = null
		var isEnabled = false

		try {
			locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

			isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
			if (!isEnabled && withDialog) {
				ViewUtils.showDialog(this@MapActivity, null, getString(R.string.gps_dialog)) {
					dialog, which ->
					dialog.dismiss()
					gpsOpened = true
					val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
					startActivity(intent)
				}
			}
		} catch (e: Exception) {
			// GPS state unknown, reported as disabled
		}

		return isEnabled
	}

	override fun onResume() {
		super.onResume()
		if (mapsInitialized)
			try {
				mapView?.onResume()
			} catch (e: Throwable) {
				Log.e(TAG, "onResume: ", e)
			}
		onResumeCalled = true

		// Retries once after returning from settings. The flag is cleared only when GPS is now on,
		// so returning with it still off keeps waiting.
		if (gpsOpened && isGPSEnabled(this, false)) {
			findMyLocation()
			gpsOpened = false
		}

	}

	override fun onPause() {
		super.onPause()
		if (mapsInitialized)
			try {
				mapView?.onPause()
			} catch (e: Exception) {
				Log.e(TAG, "onPause: ", e)
			}
		// Cleared so a map created while paused is not resumed by the onCreate coroutine.
		onResumeCalled = false
	}

	override fun onDestroy() {
		super.onDestroy()
		try {
			mapView?.onDestroy()
		} catch (e: Exception) {
			Log.e(TAG, "onDestroy: ", e)
		}
	}

	public override fun onLowMemory() {
		super.onLowMemory()
		if (mapsInitialized)
			mapView?.onLowMemory()
	}

	override fun onBackPressed() {
		// Back collapses an expanded sheet first and leaves the activity only when the sheet is
		// not expanded.
		if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
			sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
		else super.onBackPressed()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Only the picker offers Send; the viewer has no menu item of its own.
		if (picker) {

			menu.add(0, MENU_SEND, 0, R.string.send).setIcon(ChatImageUtils.getMenuIcon(R.drawable.ic_done_black_24dp)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		}


		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
		// Send prefers the first geocoded address, else the raw center with the label's text. A
		// center whose latitude and longitude are both exactly 0 sends nothing.
		if (menuItem.itemId == MENU_SEND) {

			if (addresses.isNotEmpty()) {
				sendLocation(addresses[0])
			} else if (currLatLng != null && (currLatLng!!.longitude != 0.0 || currLatLng!!.latitude != 0.0)) {
				val address = Address(Locale.getDefault())
				// The label text may be empty when geocoding found nothing for this center.
				address.setAddressLine(0, tvAddress!!.text.toString())
				address.latitude = currLatLng!!.latitude
				address.longitude = currLatLng!!.longitude
				sendLocation(address)
			}

		}
		return super.onOptionsItemSelected(menuItem)
	}

	/**
	 * Puts LAT, LNG and ADDRESS extras in the result only in picker mode with a non-null address.
	 * finish runs in every case.
	 */
	private fun sendLocation(address: Address?) {
		if (address != null && picker) {

			val intent = Intent()
			intent.putExtra(LAT, address.latitude)
			intent.putExtra(LNG, address.longitude)
			intent.putExtra(ADDRESS, address.getAddressLine(0))
			// An activity embedded in a parent reports its result through that parent.
			if (parent == null)
				setResult(Activity.RESULT_OK, intent)
			else
				parent.setResult(Activity.RESULT_OK, intent)
		}
		finish()


	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		// Retries only when both fine and coarse location permissions are granted.
		if (requestCode == PERM_CODE && AppPermissionUtils.hasReadLocationPermission(this) &&
				AppPermissionUtils.hasReadCoarseLocationPermission(this))
			findMyLocation()
	}



	companion object {
		@JvmStatic
		fun getInstance(fragment: BaseFragment, pick: Boolean, lat: Double, lng: Double, address: String?) {
			val intent = Intent(fragment.requireActivity(), MapActivity::class.java)
			intent.putExtra(PICKER, pick)
			if (!pick) {
				intent.putExtra(ADDRESS, address)
				intent.putExtra(LAT, lat)
				intent.putExtra(LNG, lng)
				fragment.startActivity(intent)
			} else
				fragment.startActivityForResult(intent, ChatEnterView.LOCATION)
		}


		const val TAG = "MapActivity"
		const val PICKER = "picker"
		const val LAT = "lat"
		const val LNG = "lng"
		const val ADDRESS = "address"

	}

	/**
	 * JSON model of the venue search reply; only the venues under response are read.
	 */
	data class Places(
			 var response: Response? = null,
	) : NetworkObject() {
		data class Category(
				var icon: Icon? = null
		)

		/**
		 * PlacesAdapter builds the icon URL as prefix, then "64", then suffix.
		 */
		data class Icon(
				var prefix: String,
				var suffix: String
		)

		data class Location(
				 var country: String? = null,
				 var state: String? = null,
				var lat: Double = 0.0,
				var lng: Double = 0.0
		)

		data class Response(
				 var venues: Array<Venue>? = null
		)

		data class Venue(
				 var name: String? = null,
				 var location: Location? = null,
				 var categories: Array<Category>? = null
		)
	}

	/**
	 * Binds showedPlaces; the activity calls notifyDataSetChanged whenever that list changes.
	 */
	inner class PlacesAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<PlacesAdapter.ViewHolder>() {
		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			val item = holder.itemView as RowAddressItem

			val place = showedPlaces[position]
			item.nameTv.text = place.name ?: getString(R.string.location)

			// A venue without a location gets no click action, since it has no coordinates to
			// send.
			val loca = place.location ?: run {
				item.addresTv.text = ""
				holder.itemView.setOnClickListener(null)
				return
			}
			item.addresTv.text = loca.state ?: loca.country ?: ""
			// For example, prefix "p/" and suffix ".png" give "p/64.png"; a venue with no category
			// or icon leaves the URL null.
			val imageUrl = place.categories?.firstOrNull()?.icon?.run {
				java.lang.String.format(Locale.getDefault(), "%s64%s", this.prefix, this.suffix)
			}


			GlideApp.with(this@MapActivity).load(imageUrl).into(item.icon)

			// Tapping sends the venue's name and coordinates and closes the activity.
			holder.itemView.setOnClickListener {
				val addr = Address(Locale.getDefault())
				addr.setAddressLine(0, place.name)
				addr.latitude = loca.lat
				addr.longitude = loca.lng
				sendLocation(addr)
			}
		}

		override fun onViewRecycled(holder: ViewHolder) {
			super.onViewRecycled(holder)
			// Clears the pending image so a recycled row does not show the previous venue's icon.
			GlideApp.with(this@MapActivity).clear((holder.itemView as RowAddressItem).icon)
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			return ViewHolder(RowAddressItem(this@MapActivity))
		}

		override fun getItemCount(): Int {
			return showedPlaces.size
		}

		inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)
	}

}
