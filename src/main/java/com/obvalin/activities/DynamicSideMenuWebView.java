/*
 * Shows a web page whose URL and title come from the launch extras, with a shimmer placeholder
 * while it loads and pull-to-refresh to load it again. reloadWebView hides the swipe container and
 * starts the shimmer before each load, and the WebViewClient's onPageFinished reverses that and
 * stops the refresh spinner. The close button and back both finish with RESULT_OK and no data.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obvalin.R;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class DynamicSideMenuWebView extends BaseActivity implements View.OnClickListener {

    private final int iCloseMenu = R.id.llCloseMenu;
    private WebView webView;
    private SwipeRefreshLayout swipeContainer;
    private ShimmerFrameLayout shimmerFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_web_view);

        // Get views
        webView = findViewById(R.id.webViewInvoice);
        swipeContainer = findViewById(R.id.swipeContainer);
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        // Auto-start is off so the shimmer runs only when reloadWebView starts it; the other
        // settings loop a one-second sweep with no pause at a faint 0.1 base alpha.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha((float) 0.1);
        TextView tvLabel = findViewById(R.id.tvLabel);

        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        String url = "", header = "";
        if (getIntent().getExtras() != null) {
            header = getIntent().getExtras().getString("header_webview");
            url = getIntent().getExtras().getString("url_webview");
        }
        // A final copy is needed because the refresh listener below is an anonymous class and url
        // is reassigned above.
        final String finalUrl = url;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Page load finished
                shimmerFrameLayout.setVisibility(View.GONE);
                swipeContainer.setVisibility(View.VISIBLE);
                swipeContainer.setRefreshing(false);
            }
        });

        tvLabel.setText(header);

        reloadWebView(url);

        // Set onClickListeners
        Utils.setOnClickListener(DynamicSideMenuWebView.this, findViewById(iCloseMenu));
        // Refresh reloads the URL from the extras, not whatever page the user has navigated to
        // since.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadWebView(finalUrl);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == iCloseMenu) {
            performBackAction();
        }
    }

    private void performBackAction() {
        setResult(RESULT_OK);
        Transition.exit(this);
    }

    private void reloadWebView(String url) {
        swipeContainer.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmerAnimation();
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
