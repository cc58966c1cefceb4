/*
 * Sends the device location to the server session and offers a one-off location lookup, both
 * through the SmartLocation library. startLocationUpdate starts continuous high-accuracy updates
 * when location permission is granted. Each fix goes through onNewLocation to the session's
 * requestSetLocation, and stopLocationUpdates stops the location provider for the given context.
 * One shared instance is handed out by getInstance.
 */
package us.jalrelin.app.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;

import nexus.appui.utils.AppPermissionUtils;
import nexus.core.NCPCore;
import nexus.core.controllers.SessionControllerKt;
import nexus.core.methods.session.SetLocation;
import nexus.core.util.Logger;
import nexus.core.util.UIObserver;

public class LocationUtils {

    private static LocationUtils instance;
    public final static String TAG = LocationUtils.class.getSimpleName();

    /**
     * The instance is created on the first call and reused after that.
     */
    public static LocationUtils getInstance() {
        if (instance == null)
            instance = new LocationUtils();
        return instance;
    }

    public void startLocationUpdate(Context context) {
        // Without location permission nothing starts and nothing is reported.
        if (AppPermissionUtils.hasReadLocationPermission(context)) {
            try {
                Log.d(TAG, "startLocationUpdate: ");
                SmartLocation.with(context).location().config(
                        new LocationParams.Builder()
                                .setAccuracy(LocationAccuracy.HIGH)
                                .setDistance(500)
                                .setInterval(5000)
                                .build()
                ).start(this::onNewLocation);
            } catch (Exception e) {
                // Start failures are logged at Error level, using toString when the exception has
                // no message.
                Logger.Companion.log("LocationUtils", e.getMessage() != null ? e.getMessage() : e.toString(), true, Logger.LogType.Error);
            }
        }
    }

    private void onNewLocation(Location location) {
        // Arguments go longitude first, then latitude.
        SessionControllerKt.getSession(NCPCore.getInstance()).requestSetLocation(location.getLongitude(), location.getLatitude())
                .subscribe(new UIObserver<SetLocation.Response>() {
                    // The response is ignored; only failures are logged.
                    @Override
                    public void onNext(SetLocation.Response response) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    public void getLocation(Context context, LocationCallBack locationCallBack) {
        // Requests a single fix, with no permission check here; a null callback just drops the
        // location.
        SmartLocation.with(context).location()
                .oneFix()
                .start(location -> {
                    if (locationCallBack != null) {
                        locationCallBack.onLocation(location);
                    }
                });
    }


    public void stopLocationUpdates(Context context) {
        try {
            Log.d(TAG, "stopLocationUpdates: ");
            // Exceptions while stopping are printed and swallowed.
            SmartLocation.with(context).location().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the single location delivered by getLocation.
     */
    public interface LocationCallBack {
        void onLocation(Location location);
    }
}
