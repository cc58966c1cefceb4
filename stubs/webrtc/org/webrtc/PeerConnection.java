// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load: offers and answers are written from the connection's transceivers and the remote description, ICE
// gives one host candidate on the loopback address, and no media is carried.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onRemoveTrack(RtpReceiver receiver) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;

        private IceServer(List<String> urls, String username, String password, TlsCertPolicy tlsCertPolicy) {
            this.urls = urls;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
        }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public Builder setTlsCertPolicy(TlsCertPolicy policy) { this.tlsCertPolicy = policy; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password, tlsCertPolicy); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public int iceConnectionReceivingTimeout = -1;
        public int iceBackupCandidatePairPingInterval = -1;
        public int iceCandidatePoolSize = 0;
        public int maxIPv6Networks = 5;
        public boolean pruneTurnPorts;
        public boolean presumeWritableWhenFullyRelayed;
        public boolean activeResetSrtpParams;
        public boolean disableIPv6OnWifi;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /**
     * The port is only written into the candidate line and the stats; no socket is opened on it,
     * unlike the engine, which binds the ports it gathers on.
     */
    private static final AtomicInteger nextPort = new AtomicInteger(50000);
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private final Random random = new Random();
    private final int port = nextPort.getAndIncrement();
    private final String ufrag = Integer.toHexString(0x1000 + random.nextInt(0xefff));
    private final String password = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "pwd";
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private int nextMid = 0;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SessionDescription stableLocalDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private IceCandidate localCandidate;
    private boolean negotiationNeeded;

    PeerConnection(Observer observer) { this.observer = observer; }

    public synchronized SessionDescription getLocalDescription() { return localDescription; }

    public synchronized SessionDescription getRemoteDescription() { return remoteDescription; }

    public synchronized SignalingState signalingState() { return signalingState; }

    public synchronized IceConnectionState iceConnectionState() { return iceState; }

    public synchronized IceGatheringState iceGatheringState() { return gatheringState; }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.sender);
        return senders;
    }

    public synchronized List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers) receivers.add(t.receiver);
        return receivers;
    }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    /** Reuses a transceiver of the track's kind that has never sent, as the engine does, or adds one. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpTransceiver transceiver = null;
        for (RtpTransceiver t : transceivers) {
            if (t.kind().equals(track.kind()) && !t.hasSent && !t.isStopped()) { transceiver = t; break; }
        }
        if (transceiver == null) {
            transceiver = new RtpTransceiver(this, track.kind(), RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
            transceivers.add(transceiver);
        } else if (transceiver.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) {
            transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        } else if (transceiver.direction == RtpTransceiver.RtpTransceiverDirection.INACTIVE) {
            transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
        }
        transceiver.hasSent = true;
        transceiver.sender.setTrack(track, false);
        transceiver.sender.setStreams(streamIds);
        negotiationNeeded();
        return transceiver.sender;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track) { return addTrack(track, Collections.emptyList()); }

    public synchronized boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver t : transceivers) {
            if (t.sender != sender) continue;
            sender.setTrack(null, false);
            if (t.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV) {
                t.direction = RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            } else if (t.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) {
                t.direction = RtpTransceiver.RtpTransceiverDirection.INACTIVE;
            }
            negotiationNeeded();
            return true;
        }
        return false;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) { sdpObserver.onCreateFailure("PeerConnection is closed."); return; }
            for (String kind : new String[]{MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
                String key = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
                if (constraints != null && constraints.isTrue(key) && !hasKind(kind)) {
                    transceivers.add(new RtpTransceiver(this, kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                }
            }
            for (RtpTransceiver t : transceivers) if (t.mid == null) t.mid = String.valueOf(nextMid++);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(transceivers, true)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
                return;
            }
            List<RtpTransceiver> sections = new ArrayList<>();
            for (String[] section : sections(remoteDescription.description)) {
                RtpTransceiver t = byMid(section[1]);
                if (t != null) sections.add(t);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(sections, false)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (sdp.type == SessionDescription.Type.ROLLBACK && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                // Back to the last stable description; the changes the offer carried need negotiating again.
                negotiationNeeded = true;
                localDescription = stableLocalDescription;
                setSignaling(SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                return;
            }
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            SignalingState expected = offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER;
            if (signalingState != expected && !(offer && signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            setSignaling(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gather();
            if (signalingState == SignalingState.STABLE) stable();
        });
    }

    /** Applies the remote sections: each one is matched to a transceiver by mid and announces or ends its track. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            SignalingState expected = offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER;
            if (signalingState != expected && !(offer && signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            List<String[]> sections = sections(sdp.description);
            for (String[] section : sections) {
                String kind = section[0], mid = section[1], direction = section[2], stream = section[3], track = section[4];
                RtpTransceiver t = byMid(mid);
                if (t == null && offer) {
                    for (RtpTransceiver free : transceivers) {
                        if (free.mid == null && free.kind().equals(kind) && !free.isStopped()) { t = free; break; }
                    }
                    if (t == null) {
                        t = new RtpTransceiver(this, kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                        transceivers.add(t);
                    }
                    t.mid = mid;
                    nextMid = Math.max(nextMid, parseMid(mid) + 1);
                }
                if (t == null) continue;
                t.remoteDirection = direction;
                boolean sends = track != null && (direction.equals("sendrecv") || direction.equals("sendonly"));
                if (sends && !t.receiving) {
                    t.receiving = true;
                    t.receiver.setTrack(kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND) ? new VideoTrack(track) : new AudioTrack(track));
                    MediaStream mediaStream = new MediaStream(stream);
                    observer.onTrack(t);
                    observer.onAddTrack(t.receiver, new MediaStream[]{mediaStream});
                } else if (!sends && t.receiving) {
                    t.receiving = false;
                    observer.onRemoveTrack(t.receiver);
                }
            }
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("a=candidate:")) remoteCandidates.add(line.substring(2));
            }
            remoteDescription = sdp;
            setSignaling(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (signalingState == SignalingState.STABLE) stable();
        });
    }

    /** Fails, as the engine does, while there is no remote description to add the candidate to. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
        remoteCandidates.add(candidate.sdp);
        post(this::connectIfReady);
        return true;
    }

    /**
     * This always returns true, even when no candidate matched, whereas the engine returns false
     * when it cannot remove them. Removal only shrinks the list that connectIfReady checks, so an
     * ICE state already CONNECTED stays as it is.
     */
    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) remoteCandidates.remove(candidate.sdp);
        return true;
    }

    /** Reports the loopback candidate, its pair and one rtp entry per sending or receiving track, all at zero. */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            if (localCandidate != null) {
                Map<String, Object> candidate = new LinkedHashMap<>();
                candidate.put("isRemote", false);
                candidate.put("networkType", "ethernet");
                candidate.put("ip", "127.0.0.1");
                candidate.put("port", port);
                candidate.put("protocol", "udp");
                candidate.put("candidateType", "host");
                stats.put("I" + ufrag, new RTCStats(now, "local-candidate", "I" + ufrag, candidate));
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("localCandidateId", "I" + ufrag);
                pair.put("state", iceState == IceConnectionState.CONNECTED ? "succeeded" : "in-progress");
                stats.put("CP" + ufrag, new RTCStats(now, "candidate-pair", "CP" + ufrag, pair));
            }
            for (RtpTransceiver t : transceivers) {
                if (t.sender.track() != null) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("kind", t.kind());
                    out.put("packetsSent", 0L);
                    out.put("bytesSent", BigInteger.ZERO);
                    stats.put("OT" + t.mid, new RTCStats(now, "outbound-rtp", "OT" + t.mid, out));
                }
                if (t.receiving) {
                    Map<String, Object> in = new LinkedHashMap<>();
                    in.put("kind", t.kind());
                    in.put("jitter", 0.0);
                    in.put("packetsLost", 0);
                    in.put("packetsReceived", 0L);
                    in.put("bytesReceived", BigInteger.ZERO);
                    stats.put("IT" + t.mid, new RTCStats(now, "inbound-rtp", "IT" + t.mid, in));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    /**
     * Closing is asynchronous here, unlike the engine's close(), which has finished when it
     * returns. The CLOSED changes arrive later on the signaling thread. After the shutdown, each
     * call that posts work is dropped without its observer or callback being called: createOffer,
     * createAnswer, both description setters, getStats and the negotiation-needed event.
     */
    public void close() {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) return;
            setSignaling(SignalingState.CLOSED);
            setIce(IceConnectionState.CLOSED);
        });
        signalingThread.shutdown();
    }

    /**
     * This only closes. The engine's dispose() also disposes the senders, receivers and
     * transceivers and releases the native connection.
     */
    public void dispose() { close(); }

    synchronized void negotiationNeeded() {
        negotiationNeeded = true;
        post(this::fireNegotiationNeeded);
    }

    private void fireNegotiationNeeded() {
        if (negotiationNeeded && signalingState == SignalingState.STABLE) {
            negotiationNeeded = false;
            observer.onRenegotiationNeeded();
        }
    }

    private void stable() {
        stableLocalDescription = localDescription;
        connectIfReady();
        fireNegotiationNeeded();
    }

    private void gather() {
        if (gatheringState != IceGatheringState.NEW) return;
        gatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gatheringState);
        String mid = transceivers.isEmpty() || transceivers.get(0).mid == null ? "0" : transceivers.get(0).mid;
        localCandidate = new IceCandidate(mid, 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag);
        observer.onIceCandidate(localCandidate);
        gatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gatheringState);
    }

    /**
     * No connectivity checks run here. ICE moves from CHECKING straight to CONNECTED once both
     * descriptions, the local candidate and at least one remote candidate exist, whatever
     * addresses those candidates hold. The engine reports CONNECTED only after a candidate pair
     * succeeds.
     */
    private void connectIfReady() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && localCandidate != null && !remoteCandidates.isEmpty()) {
            setIce(IceConnectionState.CHECKING);
            setIce(IceConnectionState.CONNECTED);
        }
    }

    private void setSignaling(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIce(IceConnectionState state) {
        if (iceState == state) return;
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    private void post(Runnable task) {
        if (signalingThread.isShutdown()) return;
        signalingThread.execute(() -> {
            synchronized (PeerConnection.this) {
                task.run();
            }
        });
    }

    private boolean hasKind(String kind) {
        for (RtpTransceiver t : transceivers) if (t.kind().equals(kind) && !t.isStopped()) return true;
        return false;
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid != null && mid.equals(t.mid)) return t;
        return null;
    }

    private static int parseMid(String mid) {
        try {
            return Integer.parseInt(mid);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The media sections of a description as {kind, mid, direction, stream id, track id}. */
    private static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        String[] section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new String[]{line.substring(2).split(" ")[0], null, "sendrecv", null, null};
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section[1] = line.substring(6).trim();
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section[2] = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" ");
                section[3] = ids[0];
                section[4] = ids.length > 1 ? ids[1] : ids[0];
            }
        }
        return sections;
    }

    /** The direction a section is offered with, or answered with against the remote offer's direction. */
    private static String direction(RtpTransceiver t, boolean offer) {
        RtpTransceiver.RtpTransceiverDirection d = t.direction;
        boolean send = d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || d == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
        boolean receive = d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || d == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
        if (!offer) {
            send = send && t.remoteReceives();
            receive = receive && t.receiving;
        }
        return send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
    }

    /**
     * Each section names one codec only: VP8 at payload 96 for video, opus at 111 for audio. The
     * loopback candidate appears only in the first section. An engine description carries far
     * more: several codecs, extensions and SSRC lines.
     */
    private String describe(List<RtpTransceiver> sections, boolean offer) {
        StringBuilder sdp = new StringBuilder();
        StringBuilder mids = new StringBuilder();
        for (RtpTransceiver t : sections) mids.append(' ').append(t.mid);
        sdp.append("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
            .append("s=-\r\nt=0 0\r\na=group:BUNDLE").append(mids).append("\r\na=msid-semantic: WMS\r\n");
        boolean first = true;
        for (RtpTransceiver t : sections) {
            boolean video = t.kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND);
            String direction = direction(t, offer);
            sdp.append("m=").append(t.kind()).append(t.isStopped() ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF ")
                .append(video ? "96" : "111").append("\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(password).append("\r\n")
                .append("a=ice-options:trickle\r\na=fingerprint:sha-256 ").append(fingerprint()).append("\r\n")
                .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                .append("a=mid:").append(t.mid).append("\r\na=").append(direction).append("\r\n");
            MediaStreamTrack track = t.sender.track();
            if (track != null && direction.startsWith("send")) {
                List<String> streams = t.sender.getStreams();
                sdp.append("a=msid:").append(streams.isEmpty() ? "-" : streams.get(0)).append(' ').append(track.id()).append("\r\n");
            }
            sdp.append("a=rtcp-mux\r\na=rtpmap:").append(video ? "96 VP8/90000" : "111 opus/48000/2").append("\r\n");
            if (first && localCandidate != null) sdp.append("a=").append(localCandidate.sdp).append("\r\n");
            first = false;
        }
        return sdp.toString();
    }

    /**
     * The fingerprint comes from a Random seeded with sessionId, not from a DTLS certificate as in
     * the engine. So it matches no key, and it is the same in every description this connection
     * writes.
     */
    private String fingerprint() {
        StringBuilder hex = new StringBuilder();
        Random bytes = new Random(sessionId);
        for (int i = 0; i < 32; i++) hex.append(i == 0 ? "" : ":").append(String.format("%02X", bytes.nextInt(256)));
        return hex.toString();
    }
}
