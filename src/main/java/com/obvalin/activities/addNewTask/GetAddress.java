/*
 * Lets the user pick a location by panning a map: the camera's centre becomes currentLatLng, and a
 * background task turns it into an address shown in tvAddress. The pick button appears only while
 * that address is non-empty. Pressing it returns the coordinates and address with RESULT_OK, while
 * back returns RESULT_CANCELED. onCreate seeds currentLatLng before the map exists, and onMapReady
 * later centres on it and installs the touch/settle listener that keeps the address in step with
 * the camera. A place search only moves the camera, and the settle callback then fetches the new
 * address.
 */
package com.obvalin.activities.addNewTask;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.location.LocationUtils;
import com.obvalin.mapfiles.LocationDialogs;
import com.obvalin.mapfiles.MapStateListener;
import com.obvalin.mapfiles.OnSearchResultSelected;
import com.obvalin.mapfiles.TouchableMapFragment;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class GetAddress extends BaseActivity implements OnSearchResultSelected, View.OnClickListener, OnMapReadyCallback
{

    /**
     * Static and shared by onMapReady, the settle callback, SetAddress and the pick button; it
     * always holds the last settled camera target, which is what the caller receives.
     */
    public static  LatLng currentLatLng;
    Button btnPickThisLocation;
    GoogleMap map;
    TextView tvAddress;
    //Place Autocomplete
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;

    // initializing map fragment and finding widgets.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        btnPickThisLocation = (Button) findViewById(R.id.btnPickThisLocation);
        btnPickThisLocation.setOnClickListener(this);

        tvAddress = (TextView) findViewById(R.id.tvAddress);

        tvAddress.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startSearchAddressActivity();
            }
        });

        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.title);

        // The launching intent must carry an "address_type" extra; a null string in a switch
        // throws NullPointerException. "pickup" and "address" get their own titles, and any other
        // value falls to the delivery title.
        switch (getIntent().getExtras().getString("address_type"))
        {
            case "pickup":
                tvTitle.setText(getString(R.string.pickup_address));
                break;
            case "address":
                tvTitle.setText(getString(R.string.address));
                break;
            default:
                tvTitle.setText(getString(R.string.delivery_address));
                break;
        }

        // Seeded from LocationUtils' stored coordinates so onMapReady has a centre before any
        // camera position exists.
        currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        // Each branch shows a dialog: a Play Services error when the status is not SUCCESS,
        // otherwise the location settings alert.
        checkLocationRequirements();
        initializeMap();
    }

    public void initializeMap()
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then the map field is null.
        mapFragment.getMapAsync(this);
    }

    public void checkLocationRequirements()
    {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS)
        {
            Log.e("Google Play Service", "=" + status);
            // Google Play Services are not available
            LocationDialogs locationDialogs = new LocationDialogs();
            locationDialogs.showGooglePlayErrorAlert(this);
        }
        else
        {
            LocationDialogs locationDialogs = new LocationDialogs();
            locationDialogs.showLocationSettingsAlert(this);
        }
    }

    /**
     * to start search address activity
     */
    public void startSearchAddressActivity()
    {
        // The autocomplete result comes back to onActivityResult under
        // PLACE_AUTOCOMPLETE_REQUEST_CODE.
        Utils.searchPlace(GetAddress.this, PLACE_AUTOCOMPLETE_REQUEST_CODE, 2);
    }

    @Override
    public void moveMapWithSearchResult(final LatLng searchLatLng)
    {
        // Callers may be off the UI thread, so camera and text work is posted to it; any
        // exception, such as from a map that is not yet ready, is printed and dropped.
        GetAddress.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (searchLatLng != null)
                {
                    try
                    {
                        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(searchLatLng.latitude, searchLatLng.longitude)));
                        GetAddress.currentLatLng = searchLatLng;
                        new SetAddress().execute();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void managePickLocationVisibility()
    {
        // The button is tied to the address text, so clearing the text during a touch also removes
        // the way to return a half-updated location.
        if ((tvAddress.getText() != null && !tvAddress.getText().equals("")))
        {
            btnPickThisLocation.setVisibility(View.VISIBLE);
        }
        else
        {
            btnPickThisLocation.setVisibility(View.GONE);
        }
    }

    public void moveMap(final LatLng searchLatLng)
    {
        // Only moves the camera; the address is refreshed by onMapSettled once the animation ends.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (searchLatLng != null)
                {
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(searchLatLng.latitude, searchLatLng.longitude)));
                }
            }
        });
    }

    private boolean checkLocationPermissions()
    {
        String[] permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // A true result lets onMapReady turn on the my-location layer; request code 1 identifies
        // the permission request.
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, getString(R.string.please_grant_permission_location_text), 1);
    }

    @Override
    public void onBackPressed()
    {
        performBackAction();
    }

    private void performBackAction()
    {
        // An empty bundle is attached so the caller still gets an intent alongside
        // RESULT_CANCELED.
        Intent mIntent = new Intent();
        Bundle mBundle = new Bundle();

        mIntent.putExtras(mBundle);
        setResult(RESULT_CANCELED, mIntent);
        Transition.exit(GetAddress.this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnPickThisLocation:
                // return the selected coordinates and address to the caller.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The caller reads these two keys; the address is the text currently shown,
                // matching currentLatLng after the last settle.
                bundle.putParcelable("selected_latlng", currentLatLng);
                bundle.putString("selected_address", tvAddress.getText().toString());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                Transition.exit(GetAddress.this);
                break;
            case R.id.llBack:
                performBackAction();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE)
        {
            switch (resultCode)
            {
                case RESULT_OK:
                    // move the map to the selected place.
                    btnPickThisLocation.setVisibility(View.GONE);
                    // Reads the chosen place out of the returned intent; hiding the button first
                    // avoids returning the old address for the new position.
                    Place place = PlaceAutocomplete.getPlace(this, data);
                    LatLng searchLatLng = place.getLatLng();
                    moveMap(searchLatLng);
                    break;
                case RESULT_CANCELED:
                    // A cancelled search leaves the map and address unchanged.
                    break;
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        // Cast to TouchableMapFragment because MapStateListener needs it to detect touches.
        TouchableMapFragment mapFragment = (TouchableMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (map != null)
        {
            // Zoom gestures and controls are switched off so the user can only pan, and the level
            // set below stays at 17.
            map.getUiSettings().setZoomGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);

            if (checkLocationPermissions())
            {
                try
                {
                    // setMyLocationEnabled throws SecurityException without location permission;
                    // catching it lets the rest of the map setup still run.
                    map.setMyLocationEnabled(true);
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                }
            }
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);


            // moveCamera applies at once, so reading the target back gives the same point that the
            // first SetAddress then looks up.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17.0F));
            currentLatLng = map.getCameraPosition().target;
            new SetAddress().execute();

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
            {
                @Override
                public void onMapClick(LatLng arg0)
                {
                    Log.e("arg0", "=" + arg0);
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
            {
                @Override
                public boolean onMarkerClick(Marker marker)
                {
                    // Returning true consumes marker taps, so the map's default marker handling
                    // never runs.
                    return true;
                }
            });

            // clear the address while the map is touched and fetch it again once the map settles.

            MapStateListener mapStateListener = new MapStateListener(map, mapFragment, this)
            {
                @Override
                public void onMapTouched()
                {
                    // Emptying the text also hides the pick button through
                    // managePickLocationVisibility.
                    tvAddress.setText("");
                    managePickLocationVisibility();
                }

                @Override
                public void onMapReleased()
                {
                    Log.e("Map released", "===");
                }

                @Override
                public void onMapUnsettled()
                {
                    Log.e("Map unsettled", "===");
                }

                @Override
                public void onMapSettled()
                {
                    // The static field is updated before execute because doInBackground reads
                    // currentLatLng when it runs.
                    GetAddress.currentLatLng = map.getCameraPosition().target;
                    new SetAddress().execute();
                }
            };
        }
    }

    /**
     * Reverse-geocodes currentLatLng off the UI thread; the point is read at run time, not when
     * the task is created.
     */
    private class SetAddress extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            Log.i("doInBackground", "doInBackground");
            return MapUtils.getGAPIAddress(currentLatLng);
        }

        @Override
        protected void onPostExecute(String s)
        {
            // Runs on the UI thread, so the text and button visibility can be updated directly.
            tvAddress.setText(s);
            managePickLocationVisibility();
        }
    }
}
