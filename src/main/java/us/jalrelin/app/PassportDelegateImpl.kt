/*
 * Gives the passport module the device location by asking the LocationUtils singleton and passing
 * its result, which may be null, straight to the callback.
 */
package us.jalrelin.app

import android.content.Context
import android.location.Location

import nexus.passport.PassportController
import nexus.passport.utils.LocationCallBack

import us.jalrelin.app.utils.LocationUtils

class PassportDelegateImpl: PassportController.PassportDelegate {
    override fun getCurrentLocation(context: Context, callback: LocationCallBack) {
        LocationUtils.getInstance().getLocation(context) { location: Location? ->
            callback.onLocation(location)
        }
    }
}
