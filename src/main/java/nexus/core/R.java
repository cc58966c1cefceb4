package nexus.core;

public final class R {

    private R() {
    }
}
