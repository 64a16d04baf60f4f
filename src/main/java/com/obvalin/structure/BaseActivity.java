/*
 * Base class for the app's activities. onCreate calls init, then the per-activity language setup,
 * then render, and subclasses override init and render to supply their layout and UI. It wraps the
 * base context for Calligraphy font injection and reports resume and pause to the shared
 * AppManager.
 */
package com.obvalin.structure;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.DynamicLanguage;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    private final DynamicLanguage dynamicLanguage = new DynamicLanguage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class ignores 0 because of the greater-than-zero check in init, so a subclass
        // must override init to set a real layout.
        init(0);
        dynamicLanguage.onCreate(this);
        render(savedInstanceState);
        try {
            // Calligraphy's default config is installed on every activity creation, and any
            // failure is only logged.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void init(int layoutId) {
        if (layoutId > 0) setContentView(layoutId);
    }

    protected AppManager getAppManager() {
        return AppManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAppManager().resume(this);
        dynamicLanguage.onResume(this);
    }

    @Override
    protected void onPause() {
        // AppManager is told about the pause before super.onPause runs, the reverse of the order
        // used in onResume.
        getAppManager().pause(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the fontPath attribute to views as they
        // are inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected void render(@Nullable Bundle savedInstanceState) {
    }

    protected void onFragmentInitialized(BaseFragment fragment) {
    }
}
