package com.obvalin.metering;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obvalin.utility.Log;

/**
 * Requests high-accuracy fused location updates delivered by broadcast to
 * FusedLocationReceiverBackgroundHigh through a PendingIntent, and reconnects itself when the
 * connection is suspended or fails.
 */
public class FusedLocationFetcherBackgroundHigh implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "FusedLocationFetcherBackgroundHigh";
	/**
	 * Fixed request code, so each new PendingIntent with FLAG_UPDATE_CURRENT replaces the earlier
	 * one rather than adding a second registration.
	 */
	private static final int LOCATION_PI_ID = 6981;
	private Context context;
	private GoogleApiClient googleApiClient;
	private PendingIntent locationIntent;
	private long requestInterval;
	private LocationRequest locationrequest;
	/** Holds the reconnect that a failed connection schedules; destroy drops it. */
	private final Handler retryHandler = new Handler(Looper.getMainLooper());

	/**
	 * Initialising context to be used in location updates.
	 * 
	 * @param context
	 *            The context to be used while calling services.
	 * @param requestInterval
	 *            The request interval to be used while requesting location.
	 */
	public FusedLocationFetcherBackgroundHigh(Context context,
			long requestInterval) {
		this.context = context;
		this.requestInterval = requestInterval;
		Log.e(TAG, "FusedLocationFetcherBackgroundHigh: requestInterval = "
				+ requestInterval);
	}

	public boolean isConnected() {
		Log.e(TAG, "isConnected");
		if (googleApiClient != null) {
			return googleApiClient.isConnected();
		} else {
			return false;
		}
	}

	public boolean isLocationEnabled(Context context) {
		Log.e(TAG, "isLocationEnabled");
		try {
			ContentResolver contentResolver = context.getContentResolver();
			boolean gps = Settings.Secure.isLocationProviderEnabled(
					contentResolver, LocationManager.GPS_PROVIDER);
			boolean network = Settings.Secure.isLocationProviderEnabled(
					contentResolver, LocationManager.NETWORK_PROVIDER);
			return gps || network;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * Method which initially tries to connect to location provider.
	 */
	public void connect() {
		Log.e(TAG, "connect");
		// Any previous client is torn down first so repeated connect calls do not leave several
		// clients requesting updates.
		destroy();
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			// Without Play services or with both GPS and network providers off, no client is built
			// and isConnected stays false.
			if (isLocationEnabled(context)) {
				buildGoogleApiClient(context);
			}
		}
	}

	/**
	 * Method to be called to stop location services. It destroys the object of
	 * location services.
	 */
	public void destroy() {
		Log.e(TAG, "destroy");
		retryHandler.removeCallbacksAndMessages(null);
		try {
			if (googleApiClient != null) {
				if (googleApiClient.isConnected()) {
					// The PendingIntent exists only once startLocationUpdates has run, which
					// happens from onConnected, so it is used only on the connected branch.
					LocationServices.FusedLocationApi.removeLocationUpdates(
							googleApiClient, locationIntent);
					locationIntent.cancel();
					googleApiClient.disconnect();
				} else if (googleApiClient.isConnecting()) {
					googleApiClient.disconnect();
				}
			}
		} catch (Exception e) {
			Log.e("e", "=" + e.toString());
		}
	}

	/**
	 * This method is used to create the location request object with proper
	 * parameters. Only high accuracy is requested for updates.
	 */
	protected void createLocationRequest(long updateInterval) {
		Log.e(TAG, "createLocationRequest");
		locationrequest = new LocationRequest();
		locationrequest.setInterval(updateInterval);
		// Faster updates are accepted at half the interval, e.g. 10000 ms gives a fastest interval
		// of 5000 ms.
		locationrequest.setFastestInterval(updateInterval / 2);
		locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Builds the object of GoogleApiClient used for getting location from
	 * google location API. It specifies the connection callback and
	 * OnConnectionFailed callback.
	 * 
	 * @param context
	 *            The context to be used while calling services.
	 */
	protected synchronized void buildGoogleApiClient(Context context) {
		Log.e(TAG, "buildGoogleApiClient");
		googleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();
		googleApiClient.connect();
	}

	/**
	 * Starts the location updates. It requests location updates only when
	 * required permissions for fine location or coarse location are present.
	 * 
	 * @param updateInterval
	 *            the interval at which location updates are requested.
	 */
	protected void startLocationUpdates(long updateInterval) {
		Log.e(TAG, "startLocationUpdates");
		createLocationRequest(updateInterval);
		Intent intent = new Intent(context, FusedLocationReceiverBackgroundHigh.class);
		locationIntent = PendingIntent.getBroadcast(context, LOCATION_PI_ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Without either location permission no updates are requested and the client stays
		// connected but idle.
		if (ActivityCompat.checkSelfPermission(context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat
						.checkSelfPermission(
								context,
								android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		if (googleApiClient != null && googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					googleApiClient, locationrequest, locationIntent);
		}
	}

	/**
	 * Called by Google Play services when connected.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.e(TAG, "onConnected");

		startLocationUpdates(requestInterval);

	}

	/**
	 * Called by Google Play services when the connection is suspended.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		Log.e(TAG, "onConnectionSuspended");

		// destroy and connect both run, so a new client replaces the suspended one.
		destroy();

		connect();

	}

	/**
	 * Called by Google Play services when the connection failed.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "onConnectionFailed");
		// A failed connection is retried with a new client after one request interval, so a
		// lasting failure does not reconnect in a tight loop.
		destroy();
		retryHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}, requestInterval);

	}

}
