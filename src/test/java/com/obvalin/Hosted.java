package com.obvalin;

import com.obvalin.backend.Backend;

import org.junit.After;
import org.junit.Before;

/** A test of the app on its host: each test starts the host with its backend (Host.start); after it, its screens are destroyed and the backend stops. */
public abstract class Hosted {

    protected Backend backend;

    @Before
    public void startHost() {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        try {
            Host.closeScreens(true);
        } finally {
            backend.stop();
        }
    }

    /** The server withdraws its timed offers: the tasks offered at a time ("offered_at"). */
    protected void withdrawOffers() {
        for (int i = backend.state.tasks.size() - 1; i >= 0; i--) {
            if (backend.state.tasks.get(i).getAsJsonObject().has("offered_at")) backend.state.tasks.remove(i);
        }
    }
}
