package com.valvotor;

/**
 * @hide
 */
public final class R {
    private R() {}
}
