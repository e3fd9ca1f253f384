/*
 * Gets a one-shot location fix from the network provider and reports it through a two-method
 * listener. The provider's state is checked first, so a disabled provider fails at once without
 * asking for an update.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationUtils {

    /**
     * On each path shown, one of the two methods is called per request. The request sets no
     * timeout, so if no location ever arrives, neither method is called.
     */
    public interface GetCurrentLocationListener {

        void onGetCurrentLocationFailed();

        void onGetCurrentLocation(Location location);
    }

    /**
     * @return true when the network location provider is on.
     */
    public static boolean isNetworkLocationAccessible(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null system service counts as inaccessible, the same as a disabled provider.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks the network location provider for one location; the listener is called on the main
     * thread, and at once when the provider is off or the app may not use it.
     */
    public static void getCurrentLocationWithNetwork(Context context, final GetCurrentLocationListener listener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This check also guards the manager: it returns false when the manager is null, so
        // locationManager is non-null below.
        if (!isNetworkLocationAccessible(context)) {
            listener.onGetCurrentLocationFailed();
            return;
        }
        try {
            // requestSingleUpdate delivers one location and then unregisters the listener. Passing
            // the main looper makes onLocationChanged run on the main thread, whichever thread
            // called this method.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onGetCurrentLocation(location);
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
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Thrown when the app lacks the location permission. It is reported as a failure,
            // synchronously, just like a disabled provider.
            listener.onGetCurrentLocationFailed();
        }
    }
}
