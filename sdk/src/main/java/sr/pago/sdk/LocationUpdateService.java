/*
 * Android service that, between creation and destruction, listens on every enabled location
 * provider and keeps the newest fix in a static field, which any code reads through
 * getLastLocation. Updates are requested at most every 10000 ms or every 10 m of movement.
 */
package sr.pago.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * While started, keeps the last location the LocationManager reports, for the payment metrics.
 */
public class LocationUpdateService extends Service implements LocationListener {
    /**
     * Static, so the value outlives the service; whichever provider reports last overwrites it.
     */
    private static Location lastLocation;

    /** The last location reported while the service ran; null before any. */
    public static Location getLastLocation() {
        return lastLocation;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getProviders(true) returns only the providers enabled now, so one enabled later is not
        // registered.
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 10000, 10, this);
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
