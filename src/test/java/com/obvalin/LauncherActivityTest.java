package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.obvalin.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Host.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void withNoSessionTheSplashGivesWayToTheLoginScreen() {
        Activity launcher = Host.launch().get();
        assertNotNull(launcher.findViewById(R.id.imgSplashLogo));
        assertNull(launcher.findViewById(R.id.btnSignIn));

        Host.idleFor(1100);

        assertEquals(View.VISIBLE, launcher.findViewById(R.id.etEmail).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.etPassword).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btnSignIn).getVisibility());
    }
}
