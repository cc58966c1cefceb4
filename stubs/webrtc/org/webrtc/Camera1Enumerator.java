// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc;

/** Names a front camera "1" and a back camera "0", as a phone has. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {}

    public Camera1Enumerator(boolean captureToTexture) {}

    @Override public String[] getDeviceNames() { return new String[]{CameraCapturer.FRONT, CameraCapturer.BACK}; }

    @Override public boolean isFrontFacing(String deviceName) { return CameraCapturer.FRONT.equals(deviceName); }

    @Override public boolean isBackFacing(String deviceName) { return CameraCapturer.BACK.equals(deviceName); }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName);
    }
}
