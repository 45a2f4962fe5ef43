/*
 * Holds the latest location delivered to its listener and reports whether the GPS provider is
 * switched on. The listener is a field so that it can be registered for updates, and getLocation
 * returns null until the first update arrives. locationEnabled queries the provider on each call
 * instead of tracking it through the listener callbacks.
 */
package calsadex.android.NimbusEngineer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import calsadex.android.NimbusCore.ServiceDebugLog;

public class ServiceGPS {
    private Location mLocation;
	
	LocationListener locationListener = new LocationListener() {
	    public void onLocationChanged(Location location) {
	    	mLocation = location;
	    	ServiceDebugLog.i("GPSService", "GPS Location Update, Accuracy: " + mLocation.getAccuracy() + "m, Altitude: " 
		    		+ mLocation.getAltitude() + "m, Latitude: " + mLocation.getLatitude() + "m, Longitude: " 
		    		+ mLocation.getLongitude() + "m");
	    }
	    // Provider and status changes are ignored here, because locationEnabled checks the
	    // provider directly when it is asked.
	    public void onProviderDisabled(String provider){
	    	
	    }
	    public void onProviderEnabled(String provider){
	    	
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras){
	    	
	    }
	};

	private final LocationManager mLocationManager;
	
	public ServiceGPS(Context context) {
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public Location getLocation() {
		return mLocation;
	}
	
	/**
	 * Any exception thrown by the query is treated as the provider being disabled, so the method
	 * returns false.
	 */
	public boolean locationEnabled() {
	    try {
	    	return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch(Exception e) {
	    	return false; 
	    }        
	}
}
