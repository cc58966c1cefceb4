// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc;

/** No data channels are opened by the stand-in; the type only appears in PeerConnection.Observer. */
public class DataChannel {
    private DataChannel() {}
}
