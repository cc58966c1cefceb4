package nexus.appui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import nexus.chatui.helpers.PhotosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowToast
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.settings.account.EditAccountFragment

/** The profile photo from the gallery on a first run: the app asks for the photos, says so when refused, goes on once allowed. */
class PermissionPromptTest : AppTest() {
    private val photos = listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    /** The screens the activity started since the last look. */
    private fun MainActivity.started(): List<IntentForResult> = generateSequence { shadowOf(this).nextStartedActivityForResult }.toList()

    /** Answers the system's permission prompts among [asks] as the user does; returns the permissions they asked for. */
    private fun MainActivity.answer(asks: List<IntentForResult>, allow: Boolean): List<String> =
        asks.filter { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.flatMap { ask ->
            val names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            if (allow) shadowOf(application).grantPermissions(*names)
            shadowOf(this).receiveResult(ask.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                    IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
            names.toList()
        }

    /** Taps the gallery item of the avatar menu; returns what that started. */
    private fun MainActivity.tapGallery(): List<IntentForResult> {
        fragments().first { it is EditAccountFragment }.requireView().all()
            .filterIsInstance<nexus.chatui.widgets.AvatarImageView>().first().performClick()
        tap(getString(R.string.gallery))
        return started()
    }

    private fun List<IntentForResult>.picker() = any { it.intent.component?.className == PhotosActivity::class.java.name }

    @Test
    fun galleryIsOpenedOnceThePhotosAreAllowed() {
        val activity = signedIn("+12025560701")
        // the first start's number picker is dismissed and its prompt (notifications) declined
        shadowOf(activity).lastIntentSenderRequest?.let {
            shadowOf(activity).internalCallDispatchActivityResult(null, it.requestCode, Activity.RESULT_CANCELED, null)
        }
        activity.answer(activity.started(), allow = false)
        activity.tap(activity.getString(R.string.app_name))
        waitFor("edit account") { activity.fragments().any { it is EditAccountFragment } }

        val refused = activity.tapGallery()
        assertFalse(refused.picker())
        assertEquals(photos, activity.answer(refused, allow = false))
        waitFor("the refusal told") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.permission_not_granted) }
        assertFalse(activity.started().picker())

        val allowed = activity.tapGallery()
        assertEquals(photos, activity.answer(allowed, allow = true))
        waitFor("the photo picker") { activity.started().picker() }
    }
}
