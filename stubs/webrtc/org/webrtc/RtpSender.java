// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    private MediaStreamTrack track;
    private List<String> streams = new ArrayList<>();

    RtpSender() {}

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() { return track; }

    public void setStreams(List<String> streamIds) { streams = new ArrayList<>(streamIds); }

    public List<String> getStreams() { return streams; }

    public String id() { return id; }

    public void dispose() {}
}
