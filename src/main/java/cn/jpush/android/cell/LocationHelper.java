/*
 * Tracks the newest location fix. Updates requested by startLocationUpdates land in location, and
 * each read compares that fix with every enabled provider's last known one, keeping the latest by
 * time. getLocationText and getLastFixTime each run that comparison afresh. Only
 * stopLocationUpdates unregisters this listener, so each start needs a matching stop.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.util.Logger;

/**
 * The newest location fix: the providers' last known ones, and those that updates bring.
 */
public final class LocationHelper implements LocationListener
{

    private final LocationManager locationManager;

    /** The last fix that updates brought. */
    private Location location;

    public LocationHelper(Context context)
    {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private Location getLastLocation()
    {
        // Starts from the fix that updates delivered, which may be null, and lets any newer
        // provider fix replace it.
        Location newest = location;
        try {
            for (String provider : locationManager.getProviders(true)) {
                final Location last = locationManager.getLastKnownLocation(provider);
                // Compares the fixes' wall-clock times; on a tie the earlier candidate is kept.
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
        } catch (final SecurityException e) {
            Logger.logException();
        }
        return newest;
    }

    /**
     * @return "latitude,longitude" of the newest fix, null without one
     */
    public String getLocationText()
    {
        final Location last = getLastLocation();
        if (last == null) {
            return null;
        }
        // Example: latitude 31.2 and longitude 121.5 give "31.2,121.5"; Java's double formatting
        // may print more digits.
        return last.getLatitude() + "," + last.getLongitude();
    }

    /**
     * @return the time of the newest fix (ms since the epoch), 0 without one
     */
    public long getLastFixTime()
    {
        final Location last = getLastLocation();
        return last == null ? 0L : last.getTime();
    }

    public boolean isLocationEnabled()
    {
        // A null manager, or both the GPS and network providers off, gives false; other providers
        // are not checked.
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void startLocationUpdates()
    {
        for (String provider : locationManager.getProviders(true)) {
            // Asks each enabled provider for updates at most every 10 s with no minimum distance.
            // Callbacks run on the main looper, so location is written on the main thread.
            locationManager.requestLocationUpdates(provider, 10000L, 0F, this, Looper.getMainLooper());
        }
    }

    public void stopLocationUpdates()
    {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Only the newest delivered fix is kept.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
