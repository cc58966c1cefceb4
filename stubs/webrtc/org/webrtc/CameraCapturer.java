// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc;

import android.content.Context;

/** A camera that starts, stops and switches sides without delivering frames. */
class CameraCapturer implements CameraVideoCapturer {
    static final String FRONT = "1";
    static final String BACK = "0";
    private String deviceName;
    private CapturerObserver observer;
    private boolean capturing;

    CameraCapturer(String deviceName) { this.deviceName = deviceName; }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        if (observer != null) observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing && observer != null) observer.onCapturerStopped();
        capturing = false;
    }

    @Override public void changeCaptureFormat(int width, int height, int framerate) {}

    @Override public void dispose() { stopCapture(); }

    @Override public boolean isScreencast() { return false; }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        deviceName = FRONT.equals(deviceName) ? BACK : FRONT;
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(FRONT.equals(deviceName));
    }
}
