package nexus.passport.utils

import android.location.Location

/**
 * Implemented by callers that take a single Location, which may be null when no fix is had.
 */
fun interface LocationCallBack {
    fun onLocation(location: Location?)
}
