// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    private final PeerConnection owner;
    private final MediaStreamTrack.MediaType mediaType;
    final RtpSender sender = new RtpSender();
    final RtpReceiver receiver = new RtpReceiver();
    String mid;
    RtpTransceiverDirection direction;
    String remoteDirection;
    boolean receiving;
    boolean hasSent;

    RtpTransceiver(PeerConnection owner, String kind, RtpTransceiverDirection direction) {
        this.owner = owner;
        this.mediaType = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)
            ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        this.direction = direction;
    }

    String kind() {
        return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? MediaStreamTrack.VIDEO_TRACK_KIND : MediaStreamTrack.AUDIO_TRACK_KIND;
    }

    /** Whether the remote side offered to receive on this section. */
    boolean remoteReceives() {
        return "sendrecv".equals(remoteDirection) || "recvonly".equals(remoteDirection);
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

    public String getMid() { return mid; }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public boolean isStopped() { return direction == RtpTransceiverDirection.STOPPED; }

    public RtpTransceiverDirection getDirection() { return direction; }

    /**
     * Returns true for any direction and stores STOPPED like any other value, which stop() relies
     * on; the real library rejects STOPPED as a new direction and reports failure on a stopped
     * transceiver.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        if (this.direction != direction) {
            this.direction = direction;
            owner.negotiationNeeded();
        }
        return true;
    }

    public void stop() { setDirection(RtpTransceiverDirection.STOPPED); }
}
