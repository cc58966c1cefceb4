package com.nexus.webrtc;

/**
 * @hide
 */
public final class R {
    private R() {}
}
