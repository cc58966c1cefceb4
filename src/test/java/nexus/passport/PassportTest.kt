/*
 * Drives the identity verification wizard through the app's own screens and checks the profile
 * badge and the level checks that follow the review. The helpers chain: tab reaches the profile,
 * openSet goes from the verify row through the country and set choice, and sendDocuments loops
 * over the document steps, shooting with the shadow camera and confirming the lines read back.
 * Between steps the server reviews the application, and the badge is polled until it shows the
 * result. Each test must assign phone before calling openSet, because the location wait looks up
 * the account by it.
 */
package nexus.passport

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import nexus.core.NCPCore
import nexus.passport.methods.PassportManager.ApplicationStatus
import nexus.passport.ui.verification.SelectVerifyCountryActivity
import nexus.passport.ui.verification.VerifyActivity
import nexus.passport.ui.verification.VerifyStepsActivity
import nexus.passport.utils.camera.CameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import stubserver.reviewApplication
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity

/** The verification wizard from the profile's verify row, the status badge and level checks that follow it. */
@Config(shadows = [PassportTest.PhotoCamera::class])
class PassportTest : AppTest() {
    /** The host's camera: Robolectric's hands over an empty picture, this one a photo (a JPEG of a light page). */
    @Implements(Camera::class)
    class PhotoCamera : ShadowCamera() {
        /**
         * The shutter and raw callbacks are ignored. Only the JPEG callback gets data, and it is
         * passed a null camera.
         */
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // A 400 by 560 image with a 360 by 160 rectangle filled in from (20, 200).
            val page = BufferedImage(400, 560, BufferedImage.TYPE_INT_RGB).apply { graphics.fillRect(20, 200, 360, 160) }
            // Encodes the image to JPEG in memory. If no JPEG callback is given, nothing is
            // delivered.
            jpeg?.onPictureTaken(ByteArrayOutputStream().also { ImageIO.write(page, "jpg", it) }.toByteArray(), null)
        }
    }

    /**
     * Looked up from the application on every access, so the shadow calls below and in openSet act
     * on the same service.
     */
    private val gps get() = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)

    /**
     * Runs before each test: location and the GPS provider are on, camera 0 faces back and camera
     * 1 faces front, and the camera, storage and location permissions are granted, so permission
     * checks pass.
     */
    @Before
    fun device() {
        shadowOf(gps).setLocationEnabled(true)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Waits until a bottom navigation view has an item with this title, then selects it through
     * selectedItemId, as a tap would.
     */
    private fun MainActivity.tab(title: String) {
        waitFor("the $title tab") { shown().filterIsInstance<BottomNavigationView>().any { n -> n.menu.children.any { it.title == title } } }
        val nav = shown().filterIsInstance<BottomNavigationView>().first()
        nav.selectedItemId = nav.menu.children.first { it.title == title }.itemId
    }

    /**
     * peekNextStartedActivity only checks the pending intent; nextStartedActivity then takes it
     * from the queue, and setup brings the new activity to the resumed state.
     */
    private fun <T : Activity> Activity.opened(type: Class<T>): T {
        waitFor("${type.simpleName} started") { shadowOf(this).peekNextStartedActivity()?.component?.className == type.name }
        return Robolectric.buildActivity(type, shadowOf(this).nextStartedActivity).setup().get()
    }

    /** Taps the button with this text (a title may carry the same text). */
    private fun Activity.press(text: String) {
        // Matches text without regard to case and only among enabled buttons. After the click, the
        // main looper is idled 700 ms so posted work and animations run.
        waitFor("button '$text'") { shown().filterIsInstance<Button>().any { it.text.toString().equals(text, true) && it.isEnabled } }
        shown().filterIsInstance<Button>().first { it.text.toString().equals(text, true) && it.isEnabled }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
    }

    /** The verify row's value: the badge. */
    private fun MainActivity.badge(): String? = shown().filterIsInstance<TextView>()
        .firstOrNull { it.text.toString() == getString(R.string.verify) }?.let { name ->
            (name.parent as View).all().filterIsInstance<TextView>().firstOrNull { it !== name && it.text.isNotEmpty() }?.text?.toString()
        }

    /** From the profile's verify row: Germany, then the set; returns the verification screen on the set's documents. */
    private fun MainActivity.openSet(set: String, located: Boolean = true): VerifyActivity {
        // Verify row, then VerifyActivity, which itself starts the country list where Germany is
        // picked.
        click(getString(R.string.verify))
        val verify = opened(VerifyActivity::class.java)
        verify.opened(SelectVerifyCountryActivity::class.java).click("Germany")
        waitFor("the sets") { verify.withText(set) != null }
        // With located left true, no position is simulated and nothing waits on the session.
        if (!located) {
            // the device's position, once asked for, goes to the session
            shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405 })
            // The session's geo is compared as a (longitude, latitude) pair. It depends on the
            // phone field set by the test.
            waitFor("the location sent") { server.sessionsOf(server.accountId(phone)!!).any { it.geo == 13.405 to 52.52 } }
        }
        verify.click(set)
        return verify
    }

    /**
     * Shared between openSet and the tests; each test assigns it first.
     */
    private var phone = ""

    /** Shoots and sends each outstanding document, confirming the lines read back from [holder]'s pages; then the
     *  verification screen submits the application. With [backFromLines], back from the first lines read shoots anew. */
    private fun VerifyActivity.sendDocuments(holder: String, backFromLines: Boolean = false) {
        // A local copy, so the back-and-reshoot path runs at most once per call.
        var back = backFromLines
        press(getString(nexus.passport.R.string.start))
        val steps = opened(VerifyStepsActivity::class.java)
        // Each pass handles the step's current document type, until the steps screen finishes
        // itself.
        while (!steps.isFinishing) {
            val type = steps.currentType()
            // The lines count as read once an edit field holds exactly the holder's name.
            val read = { steps.shown().filterIsInstance<EditText>().any { it.text.toString() == holder } }
            // Pressing the shutter before the camera session exists would have no camera to shoot
            // with.
            waitFor("the ${type?.name} camera open") { steps.shown().filterIsInstance<CameraView>().any { it.cameraSession != null } }
            steps.press(steps.getString(nexus.passport.R.string.take_picture))
            steps.press(steps.getString(nexus.passport.R.string.send))
            // Any of three outcomes ends the wait: the screen finished, it moved to another type,
            // or it shows the read lines.
            waitFor("${type?.name} sent") { steps.isFinishing || steps.currentType() !== type || read() }
            // With back still set, the read lines are left unconfirmed.
            if (read() && back) {
                // back leaves the lines for the page's camera, on the same step
                back = false
                steps.onBackPressed()
                // continue re-enters the loop on the same type, so the document is shot and sent
                // again.
                waitFor("the ${type?.name} camera again") { !steps.isFinishing && !read() && steps.currentType() === type }
                continue
            }
            // When the type moved on without read lines, nothing needs confirming here.
            if (read()) {
                // the lines carry no sex: the holder picks it
                steps.shown().filterIsInstance<EditText>().firstOrNull { it.text.toString() == "Unknown" }?.let {
                    it.performClick()
                    steps.click(steps.getString(nexus.passport.R.string.female))
                }
                // Next confirms the lines; the wait ends on the next type or on the finish.
                steps.press(steps.getString(nexus.passport.R.string.next))
                waitFor("${type?.name} confirmed") { steps.isFinishing || steps.currentType() !== type }
            }
        }
        // The steps screen was built on its own, so its result code and intent are handed back to
        // this screen by hand.
        shadowOf(this).receiveResult(steps.intent, shadowOf(steps).resultCode, shadowOf(steps).resultIntent)
        waitFor("the application submitted") { withText(getString(nexus.passport.R.string.finish_verification)) != null }
        press(getString(nexus.passport.R.string.close))
    }

    @Test
    fun passportIsPhotographedConfirmedAndSubmittedAndTheBadgeFollowsTheReview() {
        phone = "+12025550500"
        // The read lines are expected to carry the first name in capitals, hence "DANA" below.
        val me = server.createAccount(phone = phone, firstName = "Dana", lastName = "Doe")
        val main = signedIn(phone)
        main.tab(main.getString(R.string.tab_profile))
        waitFor("the verify badge") { main.badge() == main.getString(R.string.verify_process) }
        // Simulates the location and exercises the reshoot path once.
        main.openSet("Passport (2)", located = false).sendDocuments("DANA", backFromLines = true)
        waitFor("the badge shows pending") { main.badge() == main.getString(R.string.pending) }
        // The review must report success before the badge can follow it.
        assertTrue(server.reviewApplication(me, approve = true))
        waitFor("the badge shows approved") { main.badge() == main.getString(R.string.approved) }
        val controller = NCPCore.getInstance().passportKit.controller
        // The controller calls are suspending, so each one is run blocking.
        assertEquals(ApplicationStatus.APPROVED, runBlocking { controller.getMainAppStatus() })
        // the passport set is level 2: levels up to it are met for Germany only
        assertTrue(runBlocking { controller.checkLevelIdentity("DE", 2) })
        // Level 3 is above the set's level.
        assertFalse(runBlocking { controller.checkLevelIdentity("DE", 3) })
        // A country other than the one chosen gives no level at all.
        assertFalse(runBlocking { controller.checkLevelIdentity("US", 1) })
    }

    @Test
    fun aRejectedApplicationIsResetAndAnApprovedOneAmended() {
        phone = "+12025550501"
        val me = server.createAccount(phone = phone, firstName = "Eli", lastName = "Ross")
        val main = signedIn(phone)
        main.tab(main.getString(R.string.tab_profile))
        main.openSet("Passport (2)").sendDocuments("ELI")
        // A rejection, with a note, moves the badge to rejected.
        assertTrue(server.reviewApplication(me, approve = false, note = "The photo is blurred"))
        waitFor("the badge shows rejected") { main.badge() == main.getString(R.string.rejected) }
        // reset: the rejected set's documents are sent again
        main.openSet("Passport (2)").sendDocuments("ELI")
        waitFor("the badge shows pending") { main.badge() == main.getString(R.string.pending) }
        assertTrue(server.reviewApplication(me, approve = true))
        waitFor("the badge shows approved") { main.badge() == main.getString(R.string.approved) }
        // amend: the approved application takes the ID card set too
        main.openSet("ID card (1)").sendDocuments("ELI")
        waitFor("the badge shows pending") { main.badge() == main.getString(R.string.pending) }
        // The badge shows plain pending, while the controller tells the amendment apart from a
        // first application.
        assertEquals(ApplicationStatus.PENDING_AMEND, runBlocking { NCPCore.getInstance().passportKit.controller.getMainAppStatus() })
    }
}
