/*
 * Shows the splash layout with logo and overlay images taken from the current festival theme, and
 * reveals the splash text unless the build is white-label. Like the login screen, it keeps one
 * shared instance in a static field.
 */
package com.obvalin.fragment.launcher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.structure.BaseFragmentX;

public class SplashFragment extends BaseFragmentX {

    private static SplashFragment splashFragment;

    /**
     * Creates the shared instance on first use; the return type is the base Fragment class.
     */
    public static Fragment getInstance() {
        if (splashFragment == null) {
            splashFragment = new SplashFragment();
        }
        return splashFragment;
    }

    public static void setInstance(Fragment instance) {
        splashFragment = (SplashFragment) instance;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater infalter, ViewGroup container, Bundle savedInstanceState) {
        View rootView = infalter.inflate(R.layout.fragment_splash, container, false);

        // Apply festival theme
        Constants.FestivalTheme themes = Constants.FestivalTheme.getTheme();
        ImageView imgSplashLogo = (ImageView) rootView.findViewById(R.id.imgSplashLogo);
        // Theme resources are applied as view backgrounds, not as image sources.
        imgSplashLogo.setBackgroundResource(themes.splash_logo);
        ImageView imgOverlay = (ImageView) rootView.findViewById(R.id.imgOverlay);
        // Only non-white-label builds set the splash text to VISIBLE; otherwise it keeps whatever
        // visibility the layout gives it.
        if (!Config.isWhiteLabel)
            ((TextView) rootView.findViewById(R.id.tvSplashText)).setVisibility(View.VISIBLE);

        imgOverlay.setBackgroundResource(themes.overlay);
        return rootView;
    }
}
