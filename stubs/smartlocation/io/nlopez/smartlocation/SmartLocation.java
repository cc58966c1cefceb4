// Stand-in for the SmartLocation library (io.nlopez.smartlocation), which no registry here serves: location
// updates and single fixes handed on to the platform's LocationManager.
package io.nlopez.smartlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public interface OnLocationUpdatedListener {
        void onLocationUpdated(Location location);
    }

    public static class LocationControl {
        private static LocationListener active;
        private final LocationManager manager;
        private LocationParams params = LocationParams.NAVIGATION;
        private boolean oneFix;

        LocationControl(LocationManager manager) {
            this.manager = manager;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        @SuppressLint("MissingPermission")
        public void start(OnLocationUpdatedListener listener) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(params.getAccuracy() == LocationAccuracy.HIGH ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
            String provider = manager.getBestProvider(criteria, true);
            if (provider == null) return;
            if (oneFix) {
                // A one-fix request is not kept in active, so stop() cannot cancel it in this
                // stub, whereas the library's stop() also ends a pending single fix.
                manager.requestSingleUpdate(provider, listener::onLocationUpdated, Looper.getMainLooper());
                return;
            }
            stop();
            active = listener::onLocationUpdated;
            manager.requestLocationUpdates(provider, params.getInterval(), params.getDistance(), active, Looper.getMainLooper());
        }

        public void stop() {
            if (active != null) manager.removeUpdates(active);
            active = null;
        }
    }
}
