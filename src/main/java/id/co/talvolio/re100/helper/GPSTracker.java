/*
 * Registers as listener with each enabled provider, GPS before network, and seeds its position
 * from the first last-known fix it finds. After that it keeps whichever update from either
 * provider arrived last, and the three getters read that one field.
 */
package id.co.talvolio.re100.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Follows the device's position through Android's LocationManager, from GPS and the network, and answers the last
 * one known; 0 until there is one, or without the location permission.
 */
public class GPSTracker implements LocationListener {
    /**
     * Updates come at most once a second, and only after a move of at least one metre.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 1;

    private Location location;

    /**
     * requestLocationUpdates without a Looper argument delivers on the calling thread's Looper, so
     * build this on a thread that has one, such as the main thread.
     */
    public GPSTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                    // GPS is asked first, so its last fix wins; the network's last fix is taken
                    // only when GPS gave null.
                    if (location == null) {
                        location = manager.getLastKnownLocation(provider);
                    }
                }
            }
        } catch (SecurityException e) {
            // Without the location permission no update comes; the position stays as far as it is known.
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public double getAccuracy() {
        return location == null ? 0 : location.getAccuracy();
    }
}
