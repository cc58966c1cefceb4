/*
 * Wraps location access and map snapshots for one Activity. Continuous updates started by
 * startLocationUpdate feed each fix into the session as a set-location request until
 * stopLocationUpdates is called, while getLocation delivers a single fix to a callback.
 * getStaticMap produces a JPEG of a map around a point: it renders the map once in a temporary
 * MapView, then reuses the file stored under those coordinates. One shared instance is kept, and
 * it is replaced whenever getInstance receives a different Activity.
 */
package nexus.chatui.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nexus.appui.Theme;
import nexus.appui.utils.AppPermissionUtils;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.R;
import nexus.core.NCPCore;
import nexus.core.controllers.FileController;
import nexus.core.controllers.FileControllerKt;
import nexus.core.controllers.SessionControllerKt;
import nexus.core.methods.session.SetLocation;
import nexus.core.util.Logger;
import nexus.core.util.UIObserver;

public class LocationUtils {

    public static final String TAG = LocationUtils.class.getSimpleName();
    /**
     * The most recent instance from getInstance. Because it is static, it keeps its Activity
     * referenced until another Activity replaces it.
     */
    private static LocationUtils instance;
    /**
     * Used for location requests, the permission check, building the MapView and the
     * finishing/destroyed check.
     */
    private final Activity context;

    LocationUtils(Activity context) {
        this.context = context;
    }


    /**
     * The Activity passed is stored. A call with a different Activity makes a new instance for it.
     */
    public static LocationUtils getInstance(Activity context) {
        // Identity check: a new instance is made on the first call and whenever the Activity
        // object differs, for example after the Activity is recreated.
        if (instance == null || instance.context != context) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    public void startLocationUpdate() {
        // Without location permission, the call returns silently; it starts nothing and does not
        // ask for the permission.
        if (AppPermissionUtils.hasReadLocationPermission(context)) {
            try {
                Log.d(TAG, "startLocationUpdate: ");
                // Requests high accuracy, with updates at most every 5000 ms and only after moving
                // 500 metres, in SmartLocation's units. Each fix goes to onNewLocation.
                SmartLocation.with(context).location()
                    .config(new LocationParams.Builder()
                        .setAccuracy(LocationAccuracy.HIGH)
                        .setDistance(500)
                        .setInterval(5000).build())
                    .start(this::onNewLocation);
            } catch (Exception e) {
                // Logged as an error using the message, or the exception's toString when the
                // message is null.
                Logger.Companion.log("LocationUtils", e.getMessage() != null ? e.getMessage() : e.toString(), true,
                    Logger.LogType.Error);
            }
        }
    }

    private void onNewLocation(Location location) {
        // The argument order is longitude first, then latitude. The response is ignored, and only
        // failures are logged.
        SessionControllerKt.getSession(NCPCore.getInstance())
            .requestSetLocation(location.getLongitude(), location.getLatitude())
            .subscribe(new UIObserver<SetLocation.Response>() {
                @Override
                public void onNext(SetLocation.Response response) {

                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, "onError: ", throwable);
                }
            });
    }

    public void getLocation(LocationCallBack locationCallBack) {
        // Takes a single fix with default parameters. There is no permission check here, and a
        // null callback simply drops the result.
        SmartLocation.with(context).location()
            .oneFix()
            .start(location -> {
                if (locationCallBack != null) {
                    locationCallBack.onLocation(location);
                }
            });
    }

    public void stopLocationUpdates() {
        try {
            Log.d(TAG, "stopLocationUpdates: ");
            // Stops the updates started through this Activity. Any exception is printed and
            // swallowed, so the call can be made during teardown.
            SmartLocation.with(context).location().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void getStaticMap(FrameLayout view, double latitude, double longitude, String msg,
                             StaticMapListener listener) {
        // Builds the cache path; for example, 12.5 and 77.25 give 12.5_77.25.jpg in the images
        // directory. The same coordinates always map to the same file.
        final File map = getMapImage(latitude, longitude);
        try {
            // A finishing or destroyed Activity returns before any view work, and the listener is
            // not called.
            if (context == null || context.isFinishing() || context.isDestroyed()) {
                return;
            }
            // A null view also ends without calling the listener, even when a cached file exists.
            if (view != null) {
                // An empty file, such as one left by a failed compress, counts as missing and
                // triggers a new render.
                if (!map.exists() || map.length() == 0) {
                    // Render an offscreen-sized map, snapshot it once loaded and cache it as a file
                    final MapView mapView = new MapView(context);
                    // An 80 dp square added to the caller's layout so that the map lays out and
                    // draws. It is removed again after the snapshot.
                    view.addView(mapView, ViewUtils.frameParams(Theme.dp(80), Theme.dp(80)));
                    // Maps must be initialized and the MapView's onCreate forwarded before
                    // getMapAsync. onCreate receives null because there is no saved state.
                    MapsInitializer.initialize(context);
                    mapView.onCreate(null);
                    mapView.getMapAsync(googleMap -> {
                        LatLng mapLocation = new LatLng(latitude, longitude);
                        // The zoom is six levels below the map's maximum; for example, a maximum
                        // of 21 gives 15.
                        CameraUpdate update = CameraUpdateFactory
                            .newLatLngZoom(mapLocation, googleMap.getMaxZoomLevel() - 6);
                        googleMap.moveCamera(update);
                        MarkerOptions options = new MarkerOptions().position(mapLocation)
                            .title(msg).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
                        Marker m = googleMap.addMarker(options);
                        m.showInfoWindow();
                        // The snapshot waits for the map-loaded callback, so the image is taken
                        // after the map has finished rendering.
                        googleMap.setOnMapLoadedCallback(() -> googleMap.snapshot((bitmap) -> {
                            // The listener is called only when a snapshot bitmap exists. Then the
                            // temporary MapView is removed from its parent and destroyed.
                            if (listener != null && bitmap != null) {
                                try {
                                    // getMap writes the JPEG to the cache path before the listener
                                    // receives the file. An exception from either is printed and
                                    // does not skip the cleanup below.
                                    listener.onResult(getMap(bitmap, latitude, longitude));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            googleMap.setOnCameraIdleListener(null);
                            final ViewGroup parent = (ViewGroup) mapView.getParent();
                            if (parent != null) {
                                parent.removeView(mapView);
                            }
                            mapView.onPause();
                            mapView.onDestroy();
                        }));
                        // Forwards resume to the MapView so that it renders; the map-loaded
                        // callback depends on that rendering.
                        mapView.onResume();
                    });
                } else {
                    if (listener != null) {
                        // The file is served from the cache. An exception thrown by the listener
                        // here reaches the outer catch and is logged.
                        listener.onResult(map);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getStaticMap: ", e);
        }
    }

    /**
     * Overwrites the cache file with a quality-100 JPEG. On IOException it still returns the file,
     * which may then be empty or partial.
     */
    private File getMap(Bitmap bitmap, double latitude, double longitude) {
        File map = getMapImage(latitude, longitude);
        try (FileOutputStream out = new FileOutputStream(map)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    private File getMapImage(double latitude, double longitude) {
        // The directory comes from the core file controller's IMAGES type. Coordinates are written
        // with Double.toString, so 0.0001 appears as 1.0E-4 in the name.
        final File locationDir = FileControllerKt.getFile(NCPCore.getInstance()).getDir(FileController.FileType.IMAGES);
        return new File(locationDir, latitude + "_" + longitude + ".jpg");
    }

    /**
     * Receives the JPEG for getStaticMap, either freshly written or taken from the cache.
     */
    public interface StaticMapListener {
        void onResult(File location);
    }

    /**
     * Receives the single fix from getLocation.
     */
    public interface LocationCallBack {
        void onLocation(Location location);
    }
}
