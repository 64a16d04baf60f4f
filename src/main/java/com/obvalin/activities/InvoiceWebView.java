/*
 * Shows an invoice, passed as HTML inside the launching intent's Extras, in a WebView with
 * JavaScript enabled. On leaving, it hands the next_task parcelable it was given back to the
 * launcher as an OK result.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.model.Extras;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class InvoiceWebView extends BaseActivity implements View.OnClickListener{

    private final int backButtonId = R.id.llBack;
    private Task nextTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_completed_web_view);
        WebView mWebView = (WebView) findViewById(R.id.webViewInvoice);
        mWebView.getSettings().setJavaScriptEnabled(true);
        Bundle bundle = getIntent().getExtras();
        Extras extras = null;
        if (bundle != null) {
            extras = bundle.getParcelable(Extras.class.getName());
            nextTask = bundle.getParcelable("next_task");
        }
        // With a null base URL, relative links in the invoice HTML have no base to resolve
        // against.
        mWebView.loadDataWithBaseURL(null, extras.getInvoice_html(), "text/html", "utf-8", null);
        Utils.setOnClickListener(this, findViewById(backButtonId));
        ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.view_invoice));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llBack:
                performBackAction();
                break;
        }
    }

    /**
     * Both the close button and the system back key come here, so the result is set before the
     * exit transition in either case. nextTask stays null when the intent carried no extras.
     */
    private void performBackAction(){
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putParcelable("next_task", nextTask);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
