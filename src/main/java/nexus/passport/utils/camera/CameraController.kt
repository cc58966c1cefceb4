package nexus.passport.utils.camera

import android.hardware.Camera
import android.util.Log

/**
 * Opens, shoots and closes the Camera1 sessions of the verification screens. initCamera reads the
 * device's cameras once; sessions are opened from that list.
 */
class CameraController private constructor() {
    private val cameraInfos = ArrayList<Camera.CameraInfo>()

    fun initCamera(onReady: () -> Unit) {
        if (cameraInfos.isEmpty()) {
            for (id in 0 until Camera.getNumberOfCameras()) {
                cameraInfos.add(Camera.CameraInfo().also { Camera.getCameraInfo(id, it) })
            }
        }
        onReady()
    }

    /**
     * The preview is turned for a portrait screen, mirrored for the front camera. Null when the
     * device has no camera facing that way.
     */
    internal fun open(front: Boolean): CameraSession? {
        val facing = if (front) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val id = cameraInfos.indexOfFirst { it.facing == facing }
        if (id < 0) return null
        val orientation = cameraInfos[id].orientation
        val displayOrientation = if (front) (360 - orientation) % 360 else orientation
        val camera = Camera.open(id)
        camera.setDisplayOrientation(displayOrientation)
        return CameraSession(camera, front, displayOrientation)
    }

    /**
     * The JPEG bytes go to callback. The preview stops after the shot, so the session is started
     * again through CameraView.initCamera.
     */
    fun takePicture(session: CameraSession, callback: Camera.PictureCallback) {
        session.camera.takePicture(null, null, callback)
    }

    /**
     * beforeClose runs before the device is released and afterClose after it; either may be null.
     */
    fun close(session: CameraSession, beforeClose: Runnable?, afterClose: Runnable?) {
        if (session.isClosed) return
        session.isClosed = true
        beforeClose?.run()
        try {
            session.camera.stopPreview()
            session.camera.release()
        } catch (e: Exception) {
            Log.e(TAG, "close: $e")
        }
        afterClose?.run()
    }

    companion object {
        private const val TAG = "CameraController"
        private val instance = CameraController()

        @JvmStatic
        fun getInstance() = instance
    }
}
