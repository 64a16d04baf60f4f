/*
 * Checks how Config.getServerUrl follows saved preferences. The built-in address holds when
 * nothing is saved, and it still holds when only the mode is set to MANUAL. The saved manual
 * address wins once it exists. The steps share one application, so each assertion sees every value
 * saved before it.
 */
package com.obvalin.appdata;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obvalin.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void serverUrlFollowsTheManualServerSetting() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("https://api.service.example/", Config.getServerUrl(context));

        Prefs.with(context).save("obvalin_app_mode", "MANUAL");
        assertEquals("https://api.service.example/", Config.getServerUrl(context));

        Prefs.with(context).save("obvalin_app_manual_mode", "http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/", Config.getServerUrl(context));
    }
}
