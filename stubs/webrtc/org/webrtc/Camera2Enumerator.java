// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc;

import android.content.Context;

/** The camera2 path is reported unsupported here, so callers take Camera1Enumerator. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {}

    public static boolean isSupported(Context context) { return false; }
}
