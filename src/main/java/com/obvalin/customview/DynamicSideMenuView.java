/*
 * Builds one entry of the side menu from a DynamicMenuOptions item: the inflated row shows the
 * option's name. Tapping the row opens a web view screen for the option's URL and waits for its
 * result.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.DynamicSideMenuWebView;
import com.obvalin.model.DynamicMenuOptions;
import com.obvalin.utility.Transition;

public class DynamicSideMenuView implements View.OnClickListener {

    private final View view;
    private Activity context;
    private TextView tvLabel;
    private LinearLayout llDynamicMenuOptions;
    private DynamicMenuOptions dynamicMenuOptions;


    public DynamicSideMenuView(Activity activity) {
        this.context = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = inflater.inflate(R.layout.side_menu_item, null);
        tvLabel = view.findViewById(R.id.tvLabel);
        llDynamicMenuOptions = view.findViewById(R.id.llDynamicMenuOptions);
    }

    /**
     * Rebinds the entry to the given option, which the click handler later reads, so render() must
     * run before any tap.
     */
    public View render(DynamicMenuOptions dynamicMenuOptions) {
        this.dynamicMenuOptions = dynamicMenuOptions;
        tvLabel.setText(dynamicMenuOptions.getName());
        llDynamicMenuOptions.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.llDynamicMenuOptions:
                openWebView();
                break;
        }

    }

    /**
     * Passes the URL and the name as the page header under the keys that DynamicSideMenuWebView
     * reads, and uses request code 539 for the result.
     */
    public void openWebView() {
        Bundle b = new Bundle();
        b.putString("url_webview", dynamicMenuOptions.getUrl());
        b.putString("header_webview", dynamicMenuOptions.getName());
        Transition.transitForResult(context, DynamicSideMenuWebView.class, 539, b);
    }


}
