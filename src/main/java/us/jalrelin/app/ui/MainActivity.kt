/*
 * MainActivity builds its whole layout in code: an active-call row above a content frame that
 * holds the tab container, a raised details container and a bottom navigation bar. With no current
 * account it shows StartScreenFragment in the details container; otherwise showMainScreen builds
 * one tab per known account app view, subscribes to core events and handles the launching intent.
 * Tab fragments are created lazily, kept in mainFragmentMap and switched by hide and show, while
 * chats and other screens go through showFragment into the details container with a back stack.
 * Share intents fill the pending send fields and channelId, which sendAttachment consumes either
 * at once or after SelectContactActivity returns a target through onActivityResult.
 */
package us.jalrelin.app.ui

import android.Manifest
import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.ui.profile.ProfilePlansFragment
import nexus.call.callKit
import nexus.call.helpers.CallQualityDelegate
import nexus.call.helpers.CallState
import nexus.call.ui.CallActivity
import nexus.call.ui.calllist.CallListFragment
import nexus.call.ui.dialpad.DialPadActivity
import nexus.call.utils.getList
import nexus.chat.getChatKit
import nexus.chatui.chatlist.ChatListFragment
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.contactlist.ContactListFragment
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.PhotoUtils
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.session
import nexus.core.extentions.e164Number
import nexus.core.kit.Account
import nexus.core.methods.access.EndpointViewPermission
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.AppNavigation
import nexus.passport.passportKit
import us.jalrelin.app.BuildConfig
import us.jalrelin.app.MainApplication
import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.ui.lock.LockActivity
import us.jalrelin.app.ui.login.LoginFragment
import us.jalrelin.app.ui.login.StartScreenFragment
import us.jalrelin.app.ui.profile.ProfileFragment
import us.jalrelin.app.ui.settings.AppearanceActivity
import us.jalrelin.app.ui.widgets.rows.ActiveCallRow
import us.jalrelin.app.ui.widgets.rows.RowBadge
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils
import us.jalrelin.app.utils.LocationUtils
import us.jalrelin.app.utils.PhoneNumUtils

class MainActivity : BaseActivity(false) {
	
	/**
	 * Tab fragment currently visible in fragment_container. bottomMenuClick hides it before
	 * showing the next tab, and onSaveInstanceState stores its class simple name as "lastWindow".
	 */
	private var activeFragment : Fragment? = null
	private var rootView: LinearLayout? = null
	private var bottomMenu: BottomNavigationView? = null
	private var masterView: FrameLayout? = null
	private var detailsView: FrameLayout? = null
	private var activeCallView: ActiveCallRow?= null
	/**
	 * Tab fragments keyed by fixed strings. The calls tab uses the key "CallsFragment", which is
	 * not its class name, so lookups must use these exact keys rather than the saved "lastWindow"
	 * value.
	 */
	private val mainFragmentMap = LinkedHashMap<String, Fragment>()
	private var updateManager: AppUpdateManager? = null
	/**
	 * Pending share content: set by handleIntent, read and then cleared by sendAttachment. Text is
	 * sent alone only when no media is pending; otherwise it becomes the caption.
	 */
	private var textToSend: String? = null
	/**
	 * Target chat for sendAttachment and the chat opened afterwards. It comes from
	 * EXTRA_CHANNEL_ID, a direct share shortcut id, a chat picked in SelectContactActivity or a
	 * newly created direct message.
	 */
	private var channelId: String? = null
	private var videoToSendPath: String? = null
	private var documentsUrisArray: ArrayList<Uri>? = null
	private var documentsPathsArray: ArrayList<String>? = null
	private var photoToSendArray: ArrayList<Uri>? = null
	private var contactsToSend: List<PublicMessage.MessageMedia.MediaContact>? = null
	/**
	 * Account app views sorted by order and deduplicated by name. Each entry's id doubles as the
	 * bottom menu item id, and its name selects which tab fragment that item opens.
	 */
	private var permissions: List<EndpointViewPermission> = listOf()
	private var sendAttachment = false
	/**
	 * Holds the Rx subscriptions from subscribeToEvents and from chat creation; it is cleared in
	 * onDestroy and before logging out.
	 */
	private val bag = CompositeDisposable()
	/**
	 * onResume calls checkLock only while this is true.
	 */
	private var lock: Boolean = true
	/**
	 * Request code for LockActivity. When the lock screen returns RESULT_OK with a false "result"
	 * extra, onActivityResult finishes every activity in the task.
	 */
	private val LOCK_CODE = 9696

	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Created before the layout so that checkAppUpdate, and onResume on later resumes, can
		// query the update state.
		updateManager = AppUpdateManagerFactory.create(this)
		// Applied before any view is built, so every view created below uses this style.
		setTheme(nexus.appui.R.style.AppTheme_NoActionBar)
		applyTheme()
		
		// Vertical root: the call row takes its wrapped height at the top, and the content frame
		// below gets the rest through weight 1 with zero height. LayoutTransition animates the
		// call row appearing and disappearing.
		rootView = LinearLayout(this)
		rootView?.setBackgroundColor(theme.getColor("key_whiteBackground"))
		rootView?.orientation = LinearLayout.VERTICAL
		rootView?.layoutTransition = LayoutTransition()

		setContentView(rootView, ViewUtils.frameMatchMatch())

		
		// Hidden or shown by checkActiveCall; tapping it reopens the call screen.
		activeCallView = ActiveCallRow(this)
		rootView?.addView(activeCallView, ViewUtils.linearMatchWrap())
		activeCallView?.setDebounceClickListener {
			 returnToCallScreen()
		}
		
		val contentLyt = FrameLayout(this)
		rootView?.addView(contentLyt, ViewUtils.linearParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

		masterView = FrameLayout(this)
		masterView?.id = R.id.fragment_container

		val masterLayout = ViewUtils.frameMatchMatch()
		// Bottom margin keeps tab content above the bottom navigation bar, which is drawn over the
		// same frame with bottom gravity.
		masterLayout.bottomMargin = AndroidUtils.dp(56f)
		contentLyt.addView(masterView, masterLayout)

		// Details container spans the whole content frame with no bottom margin. translationZ
		// raises it above the tab container, so login screens and chats shown here cover the tabs.
		detailsView = FrameLayout(this)
		detailsView?.fitsSystemWindows = true
		detailsView?.id = nexus.appui.R.id.fragment_details
		detailsView?.translationZ = AndroidUtils.dpf2(10f)

		val detailsLayout = ViewUtils.frameMatchMatch()

		contentLyt.addView(detailsView, detailsLayout)

		// Checked items use the primary color and unchecked items grey; the negated attribute
		// matches the state "not checked".
		val colorList = ColorStateList(
			arrayOf(
				intArrayOf(android.R.attr.state_checked),
				intArrayOf(-android.R.attr.state_checked)
			), intArrayOf(
				theme.getColor("key_primaryColor"),
				theme.getColor("key_greyColor")
			)
		)

		bottomMenu = BottomNavigationView(this)
		bottomMenu?.itemIconTintList = colorList
		bottomMenu?.itemTextColor = colorList
		bottomMenu?.setBackgroundColor(theme.getColor("key_blockView"))
		bottomMenu?.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED

		val bottomMenuLayout = ViewUtils.frameMatchWrap()
		bottomMenuLayout.gravity = Gravity.BOTTOM

		contentLyt.addView(bottomMenu, bottomMenuLayout)

		val current = NCPCore.getInstance().currentAccount
		// Without an account only the start screen is shown in the details container; no tabs,
		// event subscriptions or intent handling are set up here.
		if(current == null){
			val loginFragment = StartScreenFragment.getInstance()
			supportFragmentManager
				.beginTransaction()
				.replace(nexus.appui.R.id.fragment_details, loginFragment, loginFragment.tag)
				.commit()
		} else {
			// Counts openings with an account. setAppStatus skips while the count is at most 1,
			// and the SYNCED handler sends the language while it is below 3. For example, the
			// first opening stores 1, so no app status is fetched.
			Prefs.setIntPref("pref_app_open_count", Prefs.getIntPref("pref_app_open_count", 0)+1)
			showMainScreen(current, savedInstanceState)
		}

		// Runs whether or not an account exists.
		checkAppUpdate()
		AppUtils.showRateApp(this)
	}
	
	/**
	 * Runs only in non-debug builds. The install listener is registered before the update info is
	 * requested, so a flexible download that finishes later shows the restart snackbar; when no
	 * update is available the listener is removed again. Request code 55 is passed to the update
	 * flow.
	 */
	private fun checkAppUpdate(){
		if(!BuildConfig.DEBUG) {
			try {
				val listener = InstallStateUpdatedListener { state ->
					if(state.installStatus() == InstallStatus.DOWNLOADED) {
						showUpdatePopUp()
					}
				}
				updateManager?.registerListener(listener)
				
				updateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
					if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
						updateManager?.startUpdateFlowForResult(
							appUpdateInfo,
							this, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), 55)
					} else {
						updateManager?.unregisterListener(listener)
					}
				}
				
			}catch (ex: InvocationTargetException) {
				ex.printStackTrace()
			}catch (e: IntentSender.SendIntentException) {
				e.printStackTrace()
			}catch (ex: Exception) {
				ex.printStackTrace()
			}
	
	
		}
	}
	
	/**
	 * Indefinite snackbar that stays until the user taps restart, which calls completeUpdate to
	 * install the downloaded update. Nothing is shown while rootView is null.
	 */
	private fun showUpdatePopUp() {
		rootView?.let {
			val snackbar = Snackbar.make(
				it,
				getString(R.string.update_is_ready),
				Snackbar.LENGTH_INDEFINITE
			)
			snackbar.setAction(getString(R.string.restart)) {
				updateManager?.completeUpdate()
			}
			snackbar.setActionTextColor(Theme.getColor("key_primaryColor"))
			snackbar.show()
		}
	}
	
	/**
	 * Clears the whole back stack and removes every fragment, including a login or start screen in
	 * the details container, before building the tabs.
	 */
	fun showMainScreen(account: Account, savedInstanceState: Bundle?) {
		supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
		for (fragment in supportFragmentManager.fragments) {
			supportFragmentManager.beginTransaction().remove(fragment).commit()
		}
		// sortedBy is stable and distinctBy keeps the first element, so for duplicate names the
		// lowest order wins. Example: CHAT order 2, SETTINGS order 1, CHAT order 0 becomes CHAT 0,
		// SETTINGS 1.
		permissions = account.appViews
			.sortedBy { it.order }
			.distinctBy { it.name }
		
		// The saved tab name lets a recreated activity reopen the tab that was visible before.
		initBottomMenu(savedInstanceState?.getString("lastWindow"))
		checkLocation()
		subscribeToEvents()
		setAppStatus()
		
		// restore is true after recreation, so the intent's action is not run a second time; the
		// pending fields are still reset.
		handleIntent(intent, false, savedInstanceState != null)
		
		// 111 is the request code for the notification permission check.
		AppPermissionUtils.checkNotifyPermission(this, 111)
	}
	
	/**
	 * Rebuilds the menu from permissions. Names other than the five known tabs get no menu item.
	 * Without lastWindow, the first known tab in permission order becomes active; with lastWindow,
	 * only the tab whose class name matches is created, and if none matches nothing is replaced.
	 * Example: permissions CHAT_MAIN then SETTINGS_MAIN with no lastWindow make ChatListFragment
	 * active and only add a menu item for the profile.
	 */
	private fun initBottomMenu(lastWindow: String? = null){
		var activeMenu: Int? = null
		var firstWindow: Fragment? = null
		try {
			// recreated is true whenever a saved tab name was passed, even one that matches no
			// tab.
			val recreated: Boolean = lastWindow != null
			closeContextMenu()
			bottomMenu?.menu?.clear()
			// The replace below removes every tab fragment, so bottomMenuClick adds new ones.
			mainFragmentMap.clear()
			
			for (perm in permissions) {
				when(perm.name){
					"SETTINGS_MAIN" -> {
						// The chosen tab gets a new fragment in the map. The other tabs get theirs
						// when bottomMenuClick first opens them.
						if (lastWindow == ProfileFragment::class.simpleName || !recreated && firstWindow == null) {
							firstWindow = ProfileFragment()
							mainFragmentMap["ProfileFragment"] = firstWindow
							activeMenu = perm.id
						}
						bottomMenu?.menu
							?.add(Menu.NONE, perm.id, perm.order, R.string.tab_profile)
							?.setIcon(R.drawable.ic_tab_settings)
					}
					"CONTACT_MAIN" -> {
						if (lastWindow == ContactListFragment::class.simpleName || !recreated && firstWindow == null) {
							firstWindow = ContactListFragment()
							mainFragmentMap["ContactListFragment"] = firstWindow
							activeMenu = perm.id
						}
						bottomMenu?.menu
							?.add(Menu.NONE, perm.id, perm.order, R.string.tab_contacts)
							?.setIcon(R.drawable.ic_contacts)
					}
					"CHAT_MAIN" -> {
						if (lastWindow == ChatListFragment::class.simpleName || !recreated && firstWindow == null) {
							firstWindow = ChatListFragment()
							mainFragmentMap["ChatListFragment"] = firstWindow
							activeMenu = perm.id
						}
						bottomMenu?.menu
							?.add(Menu.NONE, perm.id, perm.order, R.string.tab_chats)
							?.setIcon(R.drawable.ic_chats)
					}
					"BILLING_MAIN" -> {
						if (lastWindow == ProfilePlansFragment::class.simpleName || !recreated && firstWindow == null) {
							firstWindow = ProfilePlansFragment.getInstance(false, false)
							mainFragmentMap["ProfilePlansFragment"] = firstWindow
							activeMenu = perm.id
						}
						bottomMenu?.menu
							?.add(Menu.NONE, perm.id, perm.order, nexus.billing.R.string.plans)
							?.setIcon(R.drawable.ic_tab_plans)
					}
					"CALL_MAIN" -> {
						if (lastWindow == CallListFragment::class.simpleName || !recreated && firstWindow == null) {
							firstWindow = CallListFragment()
							mainFragmentMap["CallsFragment"] = firstWindow
							activeMenu = perm.id
						}
						bottomMenu?.menu
							?.add(Menu.NONE, perm.id, perm.order, R.string.tab_calls)
							?.setIcon(R.drawable.ic_calls)
					}
				}
			}
			if(activeMenu != null){
				// Only the active tab's item is checked; the others stay unchecked.
				bottomMenu?.menu?.findItem(activeMenu)?.isChecked = true
			}
			if(firstWindow != null){
				activeFragment = firstWindow
				supportFragmentManager
					.beginTransaction()
					.replace(R.id.fragment_container, firstWindow, firstWindow.tag)
					.commit()
			}
			// The result of bottomMenuClick decides whether the tapped item becomes selected; it
			// is false for ids with no matching permission.
			bottomMenu?.setOnItemSelectedListener {
				bottomMenuClick(it.itemId)
			}
			
		}catch (ex: Exception){ ex.printStackTrace() }

	}
	
	/**
	 * Hides the current tab and either adds the chosen tab's fragment the first time, keeping it
	 * in mainFragmentMap, or shows the stored instance. Tapping the active tab hides and shows it
	 * in one transaction, so it stays visible. The call row is refreshed on every tap.
	 */
	private fun bottomMenuClick(menuId: Int): Boolean {
		checkActiveCall()
		
		val menu = permissions.find { it.id == menuId }
		if(menu != null) {
			val transaction = supportFragmentManager.beginTransaction()
			activeFragment?.let { transaction.hide(it) }
			when(menu.name){
				"SETTINGS_MAIN" -> {
					var profileFragment = mainFragmentMap["ProfileFragment"]
					if (profileFragment == null) {
						profileFragment = ProfileFragment()
						mainFragmentMap["ProfileFragment"] = profileFragment
						transaction.add(R.id.fragment_container, profileFragment, profileFragment.tag)
							.commit()
					} else {
						transaction.show(profileFragment).commit()
					}
					activeFragment = profileFragment
					return true
				}
				"CONTACT_MAIN" -> {
					var contactsFragment = mainFragmentMap["ContactListFragment"]
					if (contactsFragment == null) {
						contactsFragment = ContactListFragment()
						mainFragmentMap["ContactListFragment"] = contactsFragment
						transaction.add(
							R.id.fragment_container,
							contactsFragment,
							contactsFragment.tag
						).commit()
					} else {
						transaction.show(contactsFragment).commit()
					}
					activeFragment = contactsFragment
					return true
				}
				"CHAT_MAIN" -> {
					var chatListFragment = mainFragmentMap["ChatListFragment"]
					if (chatListFragment == null) {
						chatListFragment = ChatListFragment()
						mainFragmentMap["ChatListFragment"] = chatListFragment
						transaction.add(
							R.id.fragment_container,
							chatListFragment,
							chatListFragment.tag
						).commit()
					} else {
						transaction.show(chatListFragment).commit()
					}
					activeFragment = chatListFragment
					return true
				}
				"BILLING_MAIN" -> {
					var plansFragment = mainFragmentMap["ProfilePlansFragment"]
					if (plansFragment == null) {
						plansFragment = ProfilePlansFragment.getInstance(false, false)
						mainFragmentMap["ProfilePlansFragment"] = plansFragment
						transaction.add(R.id.fragment_container, plansFragment, plansFragment.tag)
							.commit()
					} else {
						transaction.show(plansFragment).commit()
					}
					activeFragment = plansFragment
					return true
				}
				"CALL_MAIN" -> {
					var callsFragment = mainFragmentMap["CallsFragment"]
					if (callsFragment == null) {
						callsFragment = CallListFragment()
						mainFragmentMap["CallsFragment"] = callsFragment
						transaction.add(R.id.fragment_container, callsFragment, callsFragment.tag)
							.commit()
					} else {
						transaction.show(callsFragment).commit()
					}
					activeFragment = callsFragment
					return true
				}
			}
			// Reached only when the permission's name is not a known tab; the transaction holds
			// just the hide.
			transaction.commit()
		}
		return false
	}
	
	@SuppressLint("CheckResult")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Result of the new-chat picker started for ACTION_OPEN_NEW_CHAT. An account id is
		// preferred; otherwise the phone number is converted to E.164 with its country code. Both
		// callbacks return early if the activity is finishing or destroyed, before touching the
		// dialog or fragments.
		if (resultCode == RESULT_OK && requestCode == REQUEST_NEW_CHAT && data != null) {
			val accounts = data.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")
			val number = data.getStringExtra(SelectContactActivity.RESULT_EXTRA_NUMBER)
			// && binds tighter than ||, so this reads: a non-empty account list, or a non-empty
			// number.
			if (accounts != null && accounts.size > 0 || number != null && !number.isEmpty()) {
				if (AppUtils.isCoreConnected(this)) {
					progressDialog.show()
					// Reaching this branch with no account means the check above required a
					// non-empty number, so number!! holds here.
					if (accounts?.firstOrNull() == null) {
						bag.add(NCPCore.getInstance().getChatKit().channel.createDirectMessage(
							number!!.e164Number(),
							PhoneNumUtils.getCountryCodeOrDefault(number)
						)
							.subscribe({
								if (isFinishing || isDestroyed) return@subscribe
								progressDialog.dismiss()
								channelId = it.channelId
								showFragment(MessageListFragment.getInstance(this, it.channelId))
							}, {
								if (isFinishing || isDestroyed) return@subscribe
								progressDialog.dismiss()
								ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.error_create_chat), false)
							})
						)
					} else {
						bag.add(NCPCore.getInstance().getChatKit().channel.createDirectMessage(accounts!!.first())
							.subscribe({
								if (isFinishing || isDestroyed) return@subscribe
								progressDialog.dismiss()
								channelId = it.channelId
								showFragment(MessageListFragment.getInstance(this, it.channelId))
							}, {
								if (isFinishing || isDestroyed) return@subscribe
								progressDialog.dismiss()
								ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.error_create_chat), false)
							})
						)
					}
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_FOR_SHARE && data != null) {
			// Result of the share picker. A picked chat is sent to at once; a single account gets
			// a direct message created first; several accounts only set sendAttachment.
			val chatId = data.getStringExtra(SelectContactActivity.RESULT_EXTRA_CHANNEL_ID)
			if (chatId != null) {
				channelId = chatId
				sendAttachment()
			} else {
				val accounts = data.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")
				if (accounts != null && accounts.size > 0) {
					if (accounts.size == 1) {
						if (AppUtils.isCoreConnected(this)) {
							progressDialog.show()
							bag.add(NCPCore.getInstance()
								.getChatKit().channel.createDirectMessage(accounts.first())
								.subscribe({
									if (isFinishing || isDestroyed) return@subscribe
									progressDialog.dismiss()
									channelId = it.channelId
									sendAttachment()
								}, {
									if (isFinishing || isDestroyed) return@subscribe
									progressDialog.dismiss()
									ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.error_create_chat), false)
								})
							)
						}
					} else {
						sendAttachment = true
					}
				}
			}
		} else if (requestCode == LoginFragment.READ_SMS_REQUEST){
			supportFragmentManager.fragments.firstOrNull()?.let {
				if(it is LoginFragment) {
					it.onActivityResult(requestCode, resultCode, data)
				}
			}
		} else if (requestCode == LOCK_CODE) {
			// Any result code other than RESULT_OK, or a true "result" extra, leaves the app open.
			if (resultCode == RESULT_OK) {
				if (data != null && !data.getBooleanExtra("result", false)) {
					finishAffinity()
				}
			}
		}
	}
	
	/**
	 * Permissions
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Location updates are retried only when both fine and coarse location are granted.
		if (requestCode == REQUEST_LOCATION) {
			if (AppPermissionUtils.hasReadLocationPermission(this) &&
				AppPermissionUtils.hasReadCoarseLocationPermission(this)) {
				checkLocation()
			}
		}
	}
	
	/**
	 * Starts updates when permission is held. The request is made once per install because the
	 * pref flag is saved before asking, so a denial is not asked again on later launches.
	 */
	private fun checkLocation() {
		if (AppPermissionUtils.hasReadLocationPermission(this)) {
			LocationUtils.getInstance().startLocationUpdate(this)
		} else {
			val asked = Prefs.getBoolPref("pref_location_ask", false)
			if (!asked) {
				Prefs.setBoolPref("pref_location_ask", true)
				AppPermissionUtils.checkLocationPermission(this, REQUEST_LOCATION)
			}
		}
	}
	
	/**
	 * Fetches the main app status on the IO dispatcher and runs AppStatusStep on the main thread
	 * with the settings tab's item view. It returns early on the first opening, when there is no
	 * account, or when there is no SETTINGS_MAIN view.
	 */
	private fun setAppStatus() {
		if(Prefs.getIntPref("pref_app_open_count", 0) <= 1){
			return
		}
		val views = NCPCore.getInstance().currentAccount?.appViews ?: return
		val viewId = views.find { it.name == "SETTINGS_MAIN" }?.id ?: return
		
		val bottomView = bottomMenu?.getChildAt(0) as BottomNavigationMenuView
		// The view's id equals the menu item id set in initBottomMenu, so the settings item is
		// found by the permission id.
		val btnView = bottomView.findViewById<BottomNavigationItemView>(viewId)
		CoroutineScope(Dispatchers.IO).launch {
			val status = NCPCore.getInstance().passportKit.controller.getMainAppStatus()
			// Checked after the network call so that no UI work starts for a closing activity.
			if (isFinishing || isDestroyed) return@launch
			withContext(Dispatchers.Main) {
				AppStatusStep(status, btnView, this@MainActivity).run()
			}
		}
	}
	
	/**
	 * Life cycle
	 */
	override fun onResume() {
		// Logs the milliseconds since the application start timestamp.
		Log.d(TAG, "onResume: ${System.currentTimeMillis() - MainApplication.startTs}")
		// Both flags are reset before recreating, so the recreated activity does not recreate
		// itself again on its next resume.
		if (MainController.reCreate) {
			MainController.reCreate = false
			AppearanceActivity.settingRecreated = false
			AppUtils.recreate(this, false)
		}
		// Recounting unread messages drives unReadMessageEvent, which updates the chat tab badge.
		NCPCore.getInstance().getChatKit().message.calculateUnreadMessages()
		
		// Shows the restart snackbar again if an update finished downloading while the activity
		// was not in front.
		updateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
			if(appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
				showUpdatePopUp()
			}
		}
		
		super.onResume()
		
		// Refreshes the call row on every resume, since calls may have started or ended meanwhile.
		checkActiveCall()
		if(lock) {
			checkLock()
		}
	}
	
	override fun onDestroy() {
		bag.clear()
		MainController.leftApp = true
		// Removes the quality delegate set in subscribeToEvents, which returns this activity.
		NCPCore.getInstance().callKit.callManager.setQualityDelegate(null)
		AppNavigation.appClosed()
		super.onDestroy()
	}
	
	override fun onStop() {
		super.onStop()
		// Stops the updates started by checkLocation.
		LocationUtils.getInstance().stopLocationUpdates(this)
	}
	
	/**
	 * Chat feature
	 */
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Every new intent is handled as new, so its action is run.
		handleIntent(intent, isNew = true, restore = false)
	}
	
	private fun subscribeToEvents() {
		// Chat tab badge: an item view with more than two children already holds a badge at index
		// 2, which is removed before a new one is added. Zero or null adds none. Example: count 5
		// removes the old badge and adds RowBadge with 5.
		bag.add(NCPCore.getInstance().getChatKit().unReadMessageEvent.subscribe({ count ->
			val views = NCPCore.getInstance().currentAccount?.appViews ?: return@subscribe
			val viewId = views.find { it.name == "CHAT_MAIN" }?.id ?: return@subscribe
			runOnUiThread {
				val bottomMenuView = bottomMenu?.getChildAt(0) as BottomNavigationMenuView
				val chatItem = bottomMenuView.findViewById<BottomNavigationItemView>(viewId)
				
				if((chatItem?.childCount ?: 0) > 2){
					chatItem?.removeViewAt(2)
				}
				if((count ?: 0) > 0){
					chatItem?.addView(RowBadge(this).setCount(count ?: 0))
				}
			}
		}, {}))
		bag.add(NCPCore.getInstance().socketState.subscribe({ state ->
			runOnUiThread {
				// On every sync the FCM token is checked; the language is sent only while the open
				// count is below 3, meaning the first two openings.
				if(state == NetworkController.ConnectionState.SYNCED){
					AndroidUtils.checkFcmToken()
					if(Prefs.getIntPref("pref_app_open_count", 0) < 3) {
						NCPCore.getInstance().session.requestSetLanguage(AndroidUtils.lang)
					}
				}
			}
		}, {}))
		// When the session is rejected, having no accounts left means subscriptions are cleared
		// and the user is logged out; otherwise a non-cancelable notice is shown. Each handler
		// dismisses and replaces the shared dialog.
		bag.add(NCPCore.getInstance().sessionUnauthorizedEvent.subscribe({
			runOnUiThread {
				if(isFinishing || isDestroyed) return@runOnUiThread
				dialog?.dismiss()
				
				val accounts = NCPCore.accounts()
				if (accounts.isEmpty()) {
					bag.clear()
					
					MainController.instance.logout(this)
				} else {
					val builder = AlertDialog.Builder(this)
					builder.setMessage(R.string.you_session_deleted)
					builder.setCancelable(false)
					builder.setPositiveButton(R.string.ok){ dm, _ -> dm.dismiss() }

					dialog = builder.create()
					dialog?.show()
				}
			}
		}, {}))
		// A callback property rather than an Rx stream, so it is not held in bag. The dialog is
		// created only when none is showing, so repeated events do not stack; both buttons finish
		// the activity.
		NCPCore.getInstance().needUpdateAppEvent = {
			runOnUiThread {
				if(isFinishing || isDestroyed) return@runOnUiThread
				
				val builder = AlertDialog.Builder(this)
				builder.setTitle(R.string.update_available)
				builder.setMessage(R.string.update_available_desc)
				builder.setCancelable(false)
				builder.setNegativeButton(R.string.exit) { dm, _ ->
					dm.dismiss()
					finish()
				}
				builder.setPositiveButton(R.string.update) { dm, _ ->
					dm.dismiss()
					AppUtils.openPlayMarket(this)
					finish()
				}
				
				if(dialog == null || !dialog!!.isShowing){
					dialog = builder.create()
					dialog?.show()
				}
			}
		}

		// Repeat only dismisses the dialog; exit finishes the activity.
		NCPCore.getInstance().sessionSuspendedEvent.subscribe({
			runOnUiThread {
				if(isFinishing || isDestroyed) return@runOnUiThread
				val builder = AlertDialog.Builder(this)
				builder.setMessage(R.string.session_suspended)
				builder.setCancelable(false)
				builder.setNegativeButton(R.string.exit) { dm, _ ->
					dm.dismiss()
					finish()
				}
				builder.setPositiveButton(R.string.repeat) { dm, _ -> dm.dismiss() }
				dialog?.dismiss()
				
				dialog = builder.create()
				dialog?.show()
			}
		}, {}).addTo(bag)
		// Same rule as the unauthorized case: no remaining accounts logs out, otherwise a notice
		// explains the deletion.
		NCPCore.getInstance().accountDeletedEvent.subscribe({
			runOnUiThread {
				if(isFinishing || isDestroyed) return@runOnUiThread
				dialog?.dismiss()
				val accounts = NCPCore.accounts()
				
				if (accounts.isEmpty()) {
					MainController.instance.logout(this)
					bag.clear()
					
				} else {
					val builder = AlertDialog.Builder(this)
					builder.setMessage(R.string.account_deleted)
					builder.setCancelable(false)
					builder.setPositiveButton(R.string.ok){ dm, _ -> dm.dismiss() }
					
					dialog = builder.create()
					dialog?.show()
				}
			}
		}, {}).addTo(bag)
		bag.add(NCPCore.getInstance().callKit.callUpdates.subscribe({ calls ->
			runOnUiThread {
				checkActiveCall()
			}
		},{}))
		
		// List equality compares elements in order, so a reordered list also rebuilds the menu.
		bag.add(NCPCore.getInstance().permissionViewsChanged.subscribe({
				val views = it
					.sortedBy { ep -> ep.order }
					.distinctBy { ep -> ep.name }
				
				// Rebuilt without lastWindow, so after a permission change the first tab becomes
				// selected again; the same views again leave the user on the tab they opened.
				runOnUiThread { if (views != permissions) { permissions = views; initBottomMenu() } }
			},{}))
		
		// Gives the call manager this activity; onDestroy sets the delegate back to null.
		NCPCore.getInstance().callKit.callManager.setQualityDelegate(object :
			CallQualityDelegate {
			override val activity: Activity
				get() = this@MainActivity
		})
	}
	
	/**
	 * Resets the pending send state, runs the intent's action (open a chat, create a direct
	 * message, open the dial pad or picker, dial, or collect shared content), then sends or asks
	 * for a target when anything is pending. isNew is not read here.
	 */
	private fun handleIntent(incoming: Intent?, isNew: Boolean, restore: Boolean){
		
		if (incoming != null) {
			// Intents replayed from the recents screen are not handled again
			if ((incoming.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				// Pending fields are reset for each handled intent so content from an earlier
				// share is not sent again.
				channelId = incoming.extras?.getString(EXTRA_CHANNEL_ID)
				textToSend = null
				contactsToSend = null
				photoToSendArray = null
				videoToSendPath = null
				documentsPathsArray = null
				documentsUrisArray = null
				if (incoming.action != null && !restore) {
					// startsWith also matches actions carrying a suffix, e.g.
					// "ACTION_OPEN_CHAT_BY_ID_42".
					if (incoming.action!!.startsWith(ACTION_OPEN_CHAT_BY_ID)) {
						channelId?.let {showFragment(MessageListFragment.getInstance(this, it))}
					} else if (incoming.action!!.startsWith(ACTION_CONTACT_REGISTERED)) {
						val accountID = incoming.extras?.getString(EXTRA_ACCOUNT_ID)
						if (accountID != null && AppUtils.isCoreConnected(this)) {
							bag.add(NCPCore.getInstance().getChatKit().channel.createDirectMessage(accountID)
								.subscribe({
									if (!isDestroyed && !isFinishing && it.channelId != null) {
										showFragment(MessageListFragment.getInstance(this, it.channelId))
									}
								},{})
							)
						}
					} else if (incoming.action == ACTION_OPEN_DIAL_PAD) {
						DialPadActivity.getInstance(this, "ACTION_OPEN", null)
					} else if (incoming.action == ACTION_OPEN_NEW_CHAT) {
						SelectContactActivity.getInstance(this, SelectContactActivity.Action.SelectAccount, null, null, REQUEST_NEW_CHAT)
					} else if (incoming.action == Intent.ACTION_DIAL || incoming.action == "com.android.phone.action.TOUCH_DIALER") {
						val uri = incoming.data
						if (uri != null) {
							val scheme = uri.scheme
							if ("tel" == scheme) {
								val number = PhoneNumberUtils.convertKeypadLettersToDigits(
									PhoneNumberUtils.replaceUnicodeDigits(uri.schemeSpecificPart)
								)
								val num = PhoneNumUtils.getFormattedDigits(number, null)
								if (!num.isNullOrEmpty()) {
									DialPadActivity.getInstance(this, "ACTION_OPEN_NUMBER", num)
								}
							} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
								val type = incoming.type
								if ("vnd.android.cursor.item/person" == type || "vnd.android.cursor.item/phone" == type) {
									val cursor = contentResolver.query(
										incoming.data!!,
										arrayOf("number", "number_key"),
										null,
										null,
										null
									)
									cursor?.use { c ->
										if (c.moveToFirst()) {
											val number = c.getString(0)
											val countryCode = c.getString(1)
											val num = PhoneNumUtils.getFormattedDigits(number, countryCode)
											if (num != null && num.isNotEmpty()) {
												DialPadActivity.getInstance(this, "ACTION_OPEN_NUMBER", num)
											}
										}
									}
								}
							}
						}
					} else if (incoming.action == Intent.ACTION_VIEW) {
						incoming.data?.let {
							val scheme = it.scheme ?: return@let
							when (scheme) {
								"http", "https" -> {
									it.host?.lowercase(Locale.getDefault())
								}
								"tel" -> {
									val number = PhoneNumberUtils.convertKeypadLettersToDigits(
										PhoneNumberUtils.replaceUnicodeDigits(it.schemeSpecificPart)
									)
									val num = PhoneNumUtils.getFormattedDigits(number, null)
									if (!num.isNullOrEmpty()) {
										DialPadActivity.getInstance(this, "ACTION_OPEN_NUMBER", num)
									}
									
								}
								else -> {
									if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
										val type = incoming.type
										if ("vnd.android.cursor.item/person" == type || "vnd.android.cursor.item/phone" == type) {
											val cursor = contentResolver.query(incoming.data!!, arrayOf("number", "number_key"),
												null, null, null)
											cursor?.use { c ->
												if (c.moveToFirst()) {
													val num = PhoneNumUtils.getFormattedDigits(c.getString(0), c.getString(1))
													if (num != null && num.isNotEmpty()) {
														DialPadActivity.getInstance(this, "ACTION_OPEN_NUMBER", num)
													}
												}
											}
										}
									}
								}
							}
						}
					} else if (Intent.ACTION_SEND == incoming.action) {
						// On Android Q and later a direct share shortcut carries the chat id, so
						// the share goes straight to that chat without the picker.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && incoming.hasExtra(Intent.EXTRA_SHORTCUT_ID)) {
							channelId = incoming.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
						}
						var error = false
						val type = incoming.type
						// vCard shares become contact messages; an empty list counts as nothing
						// pending and a parse error shows the unsupported toast.
						if(type != null && type == "text/x-vcard") {
							try {
								contactsToSend = AppUtils.getContact(incoming)
								if (contactsToSend?.isEmpty() == true) {
									contactsToSend = null
								}
							} catch (e: Exception) {
								error = true
							}
							
						} else {
							var text: String? = incoming.getStringExtra(Intent.EXTRA_TEXT)
							// Some senders put a CharSequence rather than a String in EXTRA_TEXT.
							if (text == null) {
								val textArray = incoming.getCharSequenceExtra(Intent.EXTRA_TEXT)
								if (textArray != null) {
									text = textArray.toString()
								}
							}
							val subject = incoming.getStringExtra(Intent.EXTRA_SUBJECT)
							if (text != null && text.isNotEmpty()) {
								if((text.startsWith("http://") || text.startsWith("https://")) && !subject.isNullOrEmpty()){
									text = """
										$subject
										$text
										""".trimIndent()
								}
								textToSend = text
							} else if (!subject.isNullOrEmpty()) {
								textToSend = subject
							}
							
							// Non-Uri parcelables are turned into a Uri through their string form.
							var uri = incoming.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
							if (uri != null) {
								if (uri !is Uri) {
									uri = Uri.parse(uri.toString())
								}
								
								var isInternal = false
								if (uri != null) {
									// Internal URIs are rejected with the unsupported toast.
									isInternal = AppUtils.isInternalUri(uri)
								}
								if (!isInternal) {
									// Images are recognised by MIME type or a ".jpg" ending. Other
									// streams are resolved to a path: video MIME types become the
									// video, anything else a document, and an unresolved URI is
									// kept to be copied when sending.
									if (uri != null && (type != null && type.startsWith("image/") ||
														uri.toString().lowercase(Locale.getDefault()).endsWith(".jpg"))
									) {
										if (photoToSendArray == null){
											photoToSendArray = ArrayList()
										}
										photoToSendArray?.add(uri)
									} else {
										var path = uri?.let { u -> AppUtils.getPath(u) }
										if (path != null) {
											if (path.startsWith("file:")) {
												path = path.replace("file://", "")
											}
											if (type != null && type.startsWith("video/")) {
												videoToSendPath = path
											} else {
												if (documentsPathsArray == null){
													documentsPathsArray = ArrayList()
												}
												documentsPathsArray?.add(path)
											}
										} else {
											if (documentsUrisArray == null) {
												documentsUrisArray = ArrayList()
											}
											documentsUrisArray?.add(uri!!)
										}
									}
								} else {
									error = true
								}
							} else if(textToSend == null) {
								error = true
							}
						}
						if(error) {
							AppUtils.toast(this, R.string.unsupported_content)
						}
					} else if (Intent.ACTION_SEND_MULTIPLE == incoming.action) {
						var error: Boolean
						try {
							error = false
							var uris = incoming.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
							val type = incoming.type
							if (uris != null) {
								var index = 0
								while (index < uris.size) {
									var uri = uris[index] as Parcelable
									if (uri !is Uri) {
										uri = Uri.parse(uri.toString())
									}
									
									if (AppUtils.isInternalUri(uri)) {
										uris.removeAt(index)
										// The decrement keeps the index on the element shifted
										// into the removed slot. Example: [internal a, b] removes
										// a at 0, the index goes to -1 and then 0, and b is
										// checked next.
										index--
									}
									index++
								}
								if (uris.isEmpty()) {
									uris = null
								}
							}
							if (uris != null) {
								if (type != null && type.startsWith("image/")) {
									val iterator: Iterator<Parcelable> = uris.iterator()
									while (iterator.hasNext()) {
										var uri = iterator.next()
										if (uri !is Uri) {
											uri = Uri.parse(uri.toString())
										}
										
										if (photoToSendArray == null) {
											photoToSendArray = ArrayList()
										}
										photoToSendArray?.add(uri)
									}
								} else {
									val iterator: Iterator<Parcelable> = uris.iterator()
									while (iterator.hasNext()) {
										var uri = iterator.next()
										if (uri !is Uri) {
											uri = Uri.parse(uri.toString())
										}
										
										var path = uri?.let {u-> AppUtils.getPath(u) }
										if (path != null) {
											if (path.startsWith("file:")) {
												path = path.replace("file://", "")
											}
											
											if (documentsPathsArray == null) {
												documentsPathsArray = ArrayList()
											}
											documentsPathsArray?.add(path)
										} else {
											if (documentsUrisArray == null) {
												documentsUrisArray = ArrayList()
											}
											documentsUrisArray?.add(uri)
										}
									}
								}
							} else {
								error = true
							}
						} catch (e: Exception) {
							Log.e(TAG, "error", e)
							error = true
						}
						if(error) {
							AppUtils.toast(this, R.string.unsupported_content)
						}
					}
				}
			}
			// Content with no known chat opens the share picker, whose result arrives in
			// onActivityResult; content with a chat is sent straight away.
			if (videoToSendPath != null || photoToSendArray != null || contactsToSend != null || textToSend != null || documentsPathsArray != null || documentsUrisArray != null) {
				if (channelId == null) {
					SelectContactActivity.getInstance(this, SelectContactActivity.Action.Share, null, null, REQUEST_FOR_SHARE)
				} else {
					sendAttachment()
				}
			}
			// Clearing the action makes later handling of this same Intent object skip the action
			// branches.
			incoming.action = null
		}
	}
	
	/**
	 * Runs on the IO dispatcher because the chat lookup and file metadata are read synchronously.
	 * Only one kind of content is sent per call, in priority order: video, contacts, photos,
	 * documents, then text alone; text rides along as the caption for video, photos and files.
	 */
	private fun sendAttachment() {
		CoroutineScope(Dispatchers.IO).launch {
			try {
				// When the channel is not found locally or the video can't be read, the launch
				// returns early. In that case the pending fields are not cleared and no chat is
				// opened.
				channelId?.let { chanelId ->
					// Nothing is sent or cleared when the chat is not known locally
					val localChannelId = NCPCore.getInstance().getChatKit().channel
						.getByChannelIdSync(chanelId)
						?.id ?: return@launch
					
					if (videoToSendPath != null) {
						val info = PhotoUtils.generateVideoStruct(videoToSendPath!!) ?: return@launch
						// The media description is built from the struct's height, width, MIME
						// type, duration and size.
						val mMedia = PublicMessage.MessageMedia.MediaVideo("",
							info.h,
							info.w,
							info.mimeType,
							info.duration,
							null,
							info.size)
						NCPCore.getInstance()
							.getChatKit().message.addVideoMessage(localChannelId,
							videoToSendPath!!, null, mMedia, textToSend,
							null, null)
						
					} else if (contactsToSend != null && contactsToSend!!.isNotEmpty()) {
						contactsToSend?.let {
							// Each contact becomes its own message.
							for (i in it.indices) {
								val contact = it[i]
								
								NCPCore.getInstance()
									.getChatKit().message.addContactMessage(localChannelId,
									contact, null)
							}
						}
						
						//Photos
					} else if (photoToSendArray?.isNotEmpty() == true) {
						photoToSendArray?.forEach uri@{
							// Internal URIs, URIs with no path and missing files are skipped one
							// by one without stopping the rest.
							if(AppUtils.isInternalUri(it)) return@uri
							
							val path = AppUtils.getPath(it)
							if (path != null) {
								if(!File(path).exists()) return@uri
								val info = PhotoUtils.generateImageStruct(path, false)
								
								val mMedia = PublicMessage.MessageMedia.MediaImage("",
									info.h,
									info.w,
									info.mimeType,
									info.size)
								NCPCore.getInstance()
									.getChatKit().message.addImageMessage(localChannelId,
									info.localUrl, info.thumbUrl, mMedia,
									textToSend, null, null)
							}
						}
						
						//Documents
					} else if (documentsPathsArray != null || documentsUrisArray != null) {
						// URIs are resolved to paths first, then the stored paths are added; any
						// file that does not exist is left out.
						val paths = ArrayList<String>()
						documentsUrisArray?.forEach uriFor@ { uri ->
							if (uri != null && !AppUtils.isInternalUri(uri)) {
								// A document with no file path of its own is sent from a copy in the cache.
								val originalPath = AppUtils.getPath(uri) ?: ChatUiUtils.copyFileToCache(uri, null)
								if (originalPath != null) {
									if(!File(originalPath).exists()) return@uriFor
									paths.add(originalPath)
								}
							}
						}
						documentsPathsArray?.forEach pathFor@{ path ->
							if(!File(path).exists()) return@pathFor
							paths.add(path)
						}
						for (path in paths) {
							val file = PhotoUtils.generateMediaFile(path)
							val media = PublicMessage.MessageMedia.MediaFile("",
								file.name,
								PhotoUtils.getFileMimeType(file),
								file.length().toInt())
							
							NCPCore.getInstance().getChatKit().message
								.addFileMessage(localChannelId,
									file.absolutePath, null, media, textToSend, null, null)
						}
						
						//Text message
					} else if (!TextUtils.isEmpty(textToSend)) {
						// addTextMessage takes an array of chat ids; only this chat is passed.
						NCPCore.getInstance().getChatKit().message.addTextMessage(arrayOf(localChannelId), textToSend!!)
					}
				}
				
				// Pending fields are cleared only after a send attempt that did not return early;
				// the chat is then opened on the main thread.
				textToSend = null
				videoToSendPath = null
				contactsToSend = null
				photoToSendArray = null
				documentsPathsArray = null
				documentsUrisArray = null
				channelId?.let {
					withContext(Dispatchers.Main) {
						showFragment(MessageListFragment.getInstance(this@MainActivity, it))
					}
				}
			} catch (e: Exception) {
				// An exception skips the clearing and the chat opening, leaving the pending fields
				// set.
				e.printStackTrace()
			}
		}
	}
	
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		activeFragment?.let {
			// The class simple name is what initBottomMenu compares, e.g. "CallListFragment"
			// reselects the calls tab.
			outState.putString("lastWindow", it::class.simpleName)
		}
	}
	
	/**
	 * Replaces the details container and adds the transaction to the back stack, so Back returns
	 * to the previous detail screen or to the tabs. A null fragment is ignored.
	 */
	fun showFragment(fragment: Fragment?){
		if(fragment == null) return
		supportFragmentManager
			.beginTransaction()
			.setReorderingAllowed(true)
			.replace(nexus.appui.R.id.fragment_details, fragment, fragment.tag)
			.addToBackStack(null)
			.commit()
	}
	
	/**
	 * Shows the first call that is not ended in the call row, or hides the row when there is none;
	 * exceptions are printed and ignored.
	 */
	private fun checkActiveCall(){
			try {
				if (activeCallView != null) {
					
					NCPCore.getInstance().callKit.callManager.calls
						.getList()
						.firstOrNull { it.state != CallState.ended }
						?.let { call ->
							activeCallView?.setCall(call)
							activeCallView?.visibility = View.VISIBLE
						}
						?:activeCallView?.apply {
							
							visibility = View.GONE
						}
				}
			}catch (ex: Exception){ ex.printStackTrace() }

	}
	
	/**
	 * Opens the first call in the list whatever its state; with no calls the row is cleared and
	 * hidden.
	 */
	private fun returnToCallScreen(){
		try {
			val call = NCPCore.getInstance().callKit.callManager.calls.getList().firstOrNull()
			if(call != null) {
				CallActivity.getInstance(this, call.id)
			} else {
				activeCallView?.setCall(null)
				activeCallView?.visibility = View.GONE
			}
		}catch (ex: Exception) { ex.printStackTrace() }
	}
	
	
	fun startSmsRetriever(){
		// A null sender means consent is requested for a message from any sender.
		SmsRetriever.getClient(this).startSmsUserConsent(null)
	}
	
	
	/**
	 * Registered only on Android O and later. The receiver requires SmsRetriever.SEND_PERMISSION
	 * from the sender, and on SUCCESS launches the consent screen with the caller's request code,
	 * whose result reaches onActivityResult. Other statuses are ignored.
	 */
	fun readCodeListener(requestCode: Int){
		val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(object : BroadcastReceiver() {
				@SuppressLint("MissingPermission")
				override fun onReceive(context: Context, intent: Intent) {
					try {
						if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
							val bundle = intent.extras
							val status = bundle!![SmsRetriever.EXTRA_STATUS] as Status?
							when (status?.statusCode) {
								CommonStatusCodes.SUCCESS -> {
									// Consent screen provided by Play services
									val message = bundle.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
									startActivityForResult(message!!, requestCode)
									ViewUtils.hideKeyboard(this@MainActivity)
								}
							}
						}
					}catch (ex: Exception) { ex.printStackTrace() }
				}
			}, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
		}
	}
	
	private fun checkLock() {
		// At lock time leftApp is reset and the lock screen opens; its result is handled under
		// LOCK_CODE.
		if (MainController.isLockTime){
			MainController.leftApp = false
			LockActivity.getInstance(this, LOCK_CODE)
		}
	}
	
	companion object {
		
		const val EXTRA_CHANNEL_ID = "EXTRA_LOCAL_CHANNEL_ID"
		const val EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID"
		
		const val ACTION_CONTACT_REGISTERED = "ACTION_CONTACT_REGISTERED"
		const val ACTION_OPEN_CHAT_BY_ID = "ACTION_OPEN_CHAT_BY_ID"
		const val ACTION_OPEN_NEW_CHAT = "ACTION_OPEN_NEW_CHAT"
		const val ACTION_OPEN_DIAL_PAD = "ACTION_OPEN_DIAL_PAD"
		/**
		 * Request codes routed by onActivityResult and onRequestPermissionsResult; they differ
		 * from LOCK_CODE, 55 and 111 used elsewhere in this class.
		 */
		const val REQUEST_NEW_CHAT = 3000
		const val REQUEST_FOR_SHARE = 3002
		const val REQUEST_LOCATION = 4001
		
		const val TAG = "MainActivity"
	}
}
