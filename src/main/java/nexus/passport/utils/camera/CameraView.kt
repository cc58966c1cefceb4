package nexus.passport.utils.camera

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

/**
 * Camera1 preview. initCamera opens the session, or restarts the preview of the open one; the
 * preview is shown once the surface exists.
 */
class CameraView(context: Context, private var front: Boolean) : FrameLayout(context), SurfaceHolder.Callback {
    private val surfaceView = SurfaceView(context)
    private var surfaceReady = false

    /**
     * Null before initCamera and once CameraController has closed the session.
     */
    var cameraSession: CameraSession? = null
        get() = field?.takeUnless { it.isClosed }
        private set

    init {
        surfaceView.holder.addCallback(this)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun initCamera(front: Boolean) {
        this.front = front
        val session = cameraSession ?: CameraController.getInstance().open(this.front)?.also { cameraSession = it } ?: return
        if (surfaceReady) startPreview(session)
    }

    private fun startPreview(session: CameraSession) {
        try {
            session.camera.setPreviewDisplay(surfaceView.holder)
            session.camera.startPreview()
        } catch (e: Exception) {
            Log.e(TAG, "startPreview: $e")
        }
    }

    /**
     * Focuses on the area around the touched point, given in this view's pixels.
     */
    fun focusToPoint(x: Int, y: Int) {
        val session = cameraSession ?: return
        if (width == 0 || height == 0) return
        try {
            val parameters = session.camera.parameters
            if (parameters.maxNumFocusAreas > 0) {
                // The driver's focus area runs from -1000 to 1000 over the sensor, so the point is
                // mapped back through the preview's turn, mirror and scale.
                val toView = Matrix()
                toView.setScale(if (session.front) -1f else 1f, 1f)
                toView.postRotate(session.displayOrientation.toFloat())
                toView.postScale(width / 2000f, height / 2000f)
                toView.postTranslate(width / 2f, height / 2f)
                val toDriver = Matrix()
                toView.invert(toDriver)
                val point = floatArrayOf(x.toFloat(), y.toFloat())
                toDriver.mapPoints(point)
                val cx = point[0].toInt().coerceIn(-900, 900)
                val cy = point[1].toInt().coerceIn(-900, 900)
                parameters.focusAreas = listOf(Camera.Area(Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000))
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                session.camera.parameters = parameters
            }
            session.camera.autoFocus(null)
        } catch (e: Exception) {
            Log.e(TAG, "focusToPoint: $e")
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        cameraSession?.let { startPreview(it) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    companion object {
        private const val TAG = "CameraView"
    }
}
