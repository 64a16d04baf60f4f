/*
 * Loads the ride's invoice HTML from the launching intent's Extras parcel into a WebView with
 * JavaScript on. The header back button and the system back key both go through one method, which
 * opens the home screen with the stored fleet info. If the intent carries no Extras, the page
 * stays blank but the screen still opens.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * Shows the invoice HTML of a completed taxi ride; closing it returns to the home screen, as the
 * ride is over.
 */
public class RideCompletedWebView extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_completed_web_view);
        WebView webView = (WebView) findViewById(R.id.webViewInvoice);
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle bundle = getIntent().getExtras();
        Extras extras = bundle == null ? null : (Extras) bundle.getParcelable(Extras.class.getName());
        if (extras != null) {
            // A null base URL makes the page's base about:blank, so relative links in the invoice
            // resolve against nothing; the HTML is read as UTF-8.
            webView.loadDataWithBaseURL(null, extras.getInvoice_html(), "text/html", "utf-8", null);
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.view_invoice));
        Utils.setOnClickListener(this, findViewById(R.id.llBack));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llBack) {
            performBackAction();
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Both back paths end here, so the invoice never returns to the screen that opened it; the
     * home screen gets the fleet info under the FleetInfo class name.
     */
    private void performBackAction() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), Dependencies.getFleetInfo(this));
        Transition.transit(this, HomeActivity.class, true, bundle);
    }
}
