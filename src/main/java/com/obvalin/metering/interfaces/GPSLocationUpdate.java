/*
 * Callback contract for GPS location changes and refreshing location fetchers.
 */
package com.obvalin.metering.interfaces;

import android.content.Context;
import android.location.Location;

public interface GPSLocationUpdate {

	public void onGPSLocationChanged(Location location);

	void refreshLocationFetchers(Context context);

}
