package us.jalrelin.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidkeystore.AndroidKeyStore
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import us.jalrelin.app.ui.MainActivity

/**
 * The start: runs the app in its host here. Robolectric stands in for Android (a phone-sized screen, with the
 * platform's keystore from stubs/androidkeystore): it creates MainApplication from the manifest and launches
 * MainActivity as the launcher does, against the backend stand-in on a free loopback port (the `jalrelin.server`
 * setting points the app at it). It writes what MainActivity shows to target/start.png and prints which screen
 * that is. Run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h800dp-xhdpi")
class AppStart {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            AndroidKeyStore.install()
            server = StubServer(0).start()
            System.setProperty("jalrelin.server", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity: FragmentActivity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val view = activity.window.decorView
        // The screen builds itself after a splash animation, loaded on another thread: run the main looper until it
        // shows some text, then let its animations end.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && !view.shows()) idle(100)
        idle(2000)
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val screens = activity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName }
        println("MainActivity shows ${screens.joinToString()} (screenshot: target/start.png)")
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
        Thread.sleep(20)
    }

    private fun View.shows(): Boolean = isShown && (this is TextView && text.isNotEmpty() ||
        this is ViewGroup && (0 until childCount).any { getChildAt(it).shows() })
}
