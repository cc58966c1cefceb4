package nexus.passport.utils

import android.location.Location

/**
 * Implemented by callers that take a single Location.
 */
interface LocationCallBack {
    fun onLocation(location: Location)
}
