package com.obvalin.structure;

import android.app.Application;

import com.squareup.otto.Bus;

/**
 * The application: holds the Otto bus that the history screens post on.
 */
public class BaseApplication extends Application {

    private final Bus bus = new Bus();

    public Bus getBus() {
        return bus;
    }
}
