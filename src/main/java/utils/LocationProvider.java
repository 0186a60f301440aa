package utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * One instance for the app: gives the newest last-known device location from the enabled
 * location providers, or null when there is none.
 */
public class LocationProvider {
    private static LocationProvider instance;
    private final Context context;

    private LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    /**
     * Throws SecurityException without the location permission; the callers catch it.
     */
    public Location getLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
