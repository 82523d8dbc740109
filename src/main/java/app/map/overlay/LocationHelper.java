/*
 * Static wrapper reporting whether location is enabled on the given LocationManager.
 */
package app.map.overlay;

import android.location.LocationManager;

public abstract class LocationHelper {

    public static boolean isLocationEnabled(LocationManager locationManager) {
        return locationManager.isLocationEnabled();
    }
}
