package nexus.passport.utils.camera

import android.hardware.Camera

/**
 * One opened Camera1 device with the orientation its preview is shown at. A closed session is not
 * used again.
 */
class CameraSession(val camera: Camera, val front: Boolean, val displayOrientation: Int) {
    var isClosed = false
        internal set
}
