// Stand-in for the old Places API's autocomplete screen: looks up a typed address with the device's Geocoder and returns the place.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

/**
 * Answers RESULT_OK with the first address found, RESULT_ERROR with a status message when none is
 * found or the Geocoder fails, and RESULT_CANCELED on back.
 */
public class PlaceSearchActivity extends Activity {

    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setSingleLine(true);
        Button search = new Button(this);
        search.setText(android.R.string.search_go);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search(query.getText().toString().trim());
            }
        });
        layout.addView(query);
        layout.addView(search);
        setContentView(layout);
    }

    /** Looks the text up off the main thread, since the Geocoder may wait on a server. */
    private void search(final String text) {
        if (text.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent result = new Intent();
                final int resultCode = lookUp(text, result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(resultCode, result);
                        finish();
                    }
                });
            }
        }).start();
    }

    private int lookUp(String text, Intent result) {
        try {
            List<Address> addresses = Geocoder.isPresent() ? new Geocoder(this).getFromLocationName(text, 1) : null;
            if (addresses == null || addresses.isEmpty()) {
                result.putExtra(PlaceAutocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.ERROR, "No place found for \"" + text + "\""));
                return PlaceAutocomplete.RESULT_ERROR;
            }
            Address address = addresses.get(0);
            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : text;
            result.putExtra(PlaceAutocomplete.EXTRA_ADDRESS, line);
            result.putExtra(PlaceAutocomplete.EXTRA_LAT_LNG, new LatLng(address.getLatitude(), address.getLongitude()));
            return RESULT_OK;
        } catch (IOException e) {
            result.putExtra(PlaceAutocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()));
            return PlaceAutocomplete.RESULT_ERROR;
        }
    }
}
