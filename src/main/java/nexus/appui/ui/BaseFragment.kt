/*
 * Provides a base fragment whose toolbar title reflects the socket connection state until the
 * state is SYNCED, then shows the stored title. onCreate creates a progress dialog, subscribes to
 * NCPCore's socketState into a disposable bag, and records an "open" navigation entry. A subclass
 * must assign toolbar before any title or state text appears; until then, setting title only
 * stores it. pushFragment replaces the content of R.id.fragment_details and adds the change to the
 * back stack.
 */
package nexus.appui.ui

import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.appbar.MaterialToolbar

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.system.SetAppNavigation
import nexus.core.util.AppNavigation

open class BaseFragment : Fragment() {

    /**
     * JvmName renames keep these property accessors from clashing with the explicit getters and
     * setters declared below.
     */
    @get:JvmName("progressDialog")
    lateinit var progressDialog: AlertDialog

    @get:JvmName("toolbar") @set:JvmName("toolbar")
    lateinit var toolbar: MaterialToolbar

    @JvmField val theme = Theme
    /**
     * This is used as the fragment tag when the fragment is pushed through pushFragment.
     */
    @JvmField var baseTag = "BaseFragment"

    fun getProgressDialog(): AlertDialog = progressDialog
    fun getToolbar(): MaterialToolbar = toolbar
    fun setToolbar(toolbar: MaterialToolbar) {
        this.toolbar = toolbar
    }
    fun getTheme(): Theme = theme
    fun setBaseTag(tag: String) {
        baseTag = tag
    }

    /**
     * Assigning it shows it like setTitle does.
     */
    var title = ""
        /**
         * When the toolbar exists and the network is SYNCED, the value is shown. In any other
         * state the connection text is shown instead, though the value is kept for later. For
         * example, setting "Inbox" while CONNECTING displays the connecting string.
         */
        @JvmName("title") set(value) {
            field = value
            if (this::toolbar.isInitialized) {
                if (NCPCore.instance.network.currentState == NetworkController.ConnectionState.SYNCED)
                    toolbar.title = value
                else {
                    showNetworkState(NCPCore.instance.network.currentState)
                }
            }
        }

    /**
     * This holds the socketState subscription. It is cleared in onDestroy rather than
     * onDestroyView, so it lasts while the fragment has no view.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressDialog = ViewUtils.getProgressDialog(requireContext())

        // The error callback is empty, so a stream error ends the updates silently.
        NCPCore.instance.socketState.subscribe({
            showNetworkState(it)
        }, { }).addTo(bag)

        AppNavigation.add(
            SetAppNavigation.Navigation(NCPCore.applicationName, pageName = javaClass.simpleName, pageAction = "open",
                createdAt = System.currentTimeMillis())
        )
    }

    override fun onDestroyView() {
        // progressDialog is assigned in onCreate, which the lifecycle runs before onDestroyView.
        progressDialog.dismiss()
        super.onDestroyView()
    }

    override fun onDestroy() {
        bag.clear()
        super.onDestroy()
    }

    private fun showNetworkState(state: NetworkController.ConnectionState) {
        try {
            // Updates are posted to the UI thread. If the fragment has no activity, nothing
            // happens.
            activity?.runOnUiThread {
                if (this::toolbar.isInitialized) {
                    when (state) {
                        // In WAITING, the toolbar shows "connecting" if the device has internet,
                        // otherwise "waiting network".
                        NetworkController.ConnectionState.WAITING -> {
                            context?.let {
                                toolbar.title = if (ViewUtils.isInternetConnected(it))
                                    it.getString(R.string.connecting)
                                else
                                    it.getString(R.string.waiting_network)
                            }
                        }
                        NetworkController.ConnectionState.CONNECTING -> {
                            context?.let {
                                toolbar.title = it.getString(R.string.connecting)
                            }
                        }
                        NetworkController.ConnectionState.CONNECTED -> {
                            context?.let {
                                // The status string is replaced by title in the same pass, so the
                                // stored title is what remains shown.
                                toolbar.title = it.getString(R.string.updating)
                                toolbar.title = title
                            }
                        }
                        NetworkController.ConnectionState.SYNCED -> {
                            context?.let {
                                toolbar.title = it.getString(R.string.connected)
                                toolbar.title = title
                            }
                        }
                        else -> {

                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setTitle(title : String){
        this.title = title
    }

    fun setTitle(title : Int){
        // The resource id is resolved to a string and then routed through the title setter.
        setTitle(getString(title))
    }

    fun pushFragment(fragment: BaseFragment?){
        // A null fragment is ignored and nothing is committed.
        if (fragment == null) return

        // The transaction allows reordering and goes on the back stack so back undoes the
        // replacement. It uses commit, not commitNow, so it runs asynchronously.
        requireActivity().supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.fragment_details, fragment, fragment.baseTag)
            .addToBackStack(null)
            .commit()
    }
}
