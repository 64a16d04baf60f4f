/*
 * Checks the location tracker the app runs while the agent is on duty. onDuty signs in, clicks the
 * duty switch, waits for the /change_fleet_status call and has Host run the started service, which
 * must be MeteringService. drive feeds one fused fix per step, each STEP further north, with 10 s
 * of idling between fixes. serverHasPointAt searches the backend's stored path for a fix's
 * latitude. One test works on DatabaseMM directly to see which path items remain to upload after
 * clearing.
 */
package com.obvalin.metering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeteringServiceTest extends Hosted {

    /** A street running north; the fixes are about 100 m apart. */
    private static final double LAT = 52.5300, LNG = 13.4100, STEP = 0.0009;

    /** Signs in, goes on duty with the switch and lets the system run the tracker the app starts. */
    private Activity onDuty() {
        Activity home = Host.logIn(backend);
        home.findViewById(R.id.vFleetStatus).performClick();
        Host.waitFor("the duty change", () -> !backend.calls("/change_fleet_status").isEmpty());
        Host.idleFor(100);
        assertTrue(Host.runStartedServices() instanceof MeteringService);
        return home;
    }

    /** The agent drives on: a fix every 10 s, each a step further north. */
    private static void drive(int fromStep, int toStep) {
        for (int step = fromStep; step <= toStep; step++) {
            Host.feedFusedLocation(LAT + step * STEP, LNG);
            Host.idleFor(10000);
        }
    }

    private boolean serverHasPointAt(int step) {
        // The path is read while holding the state's monitor. Latitudes are compared within 1e-7
        // rather than exactly, since LAT + step * STEP need not equal the parsed double bit for
        // bit.
        synchronized (backend.state) {
            for (JsonElement point : backend.state.path) {
                if (Math.abs(point.getAsJsonObject().get("lat").getAsDouble() - (LAT + step * STEP)) < 1e-7) return true;
            }
        }
        return false;
    }

    @Test
    public void onDutyTheFixesAreStoredAndUploaded() {
        final Activity home = onDuty();
        // After each fix the test waits until DatabaseMM has nothing left to upload, so each fix
        // is sent before the next one is fed.
        for (int step = 0; step <= 2; step++) {
            drive(step, step);
            Host.waitFor("the upload", () -> DatabaseMM.getInstance(home).getCurrentPathItemsToUpload().isEmpty());
        }
        // Three fixes are fed, but only points 0 and 1 and exactly two /update_fleet_location
        // calls are expected.
        assertTrue(serverHasPointAt(0) && serverHasPointAt(1));
        assertEquals(2, backend.calls("/update_fleet_location").size());
        // The GPS watchdog's alarm is set while the tracker runs.
        Host.fireAlarm("com.mapmeter.CHECK_LOCATION");
        // After the alarm, the fleet's latitude on the backend must be that of fix 1.
        assertEquals("52.5309", backend.state.fleet.get("latitude").getAsString());
        // Every upload must carry the access token of the backend's current session.
        for (Backend.Request upload : backend.calls("/update_fleet_location")) {
            assertEquals(backend.state.accessToken, upload.get("access_token"));
        }
    }

    /** Stores a stretch of the path as the tracker does; a long one waits for its route. */
    private static long stretch(DatabaseMM database, int step, boolean awaitingRoute) {
        // The same flag fills both flag arguments. The returned row id lets the clearing test pass
        // it to updateCurrentPathItemSectionIncomplete.
        int flag = awaitingRoute ? 1 : 0;
        return database.insertCurrentPathItem(-1, LAT + step * STEP, LNG, LAT + (step + 1) * STEP, LNG, 100, flag, flag,
                System.currentTimeMillis(), 0, 5, 1, 10, 40, 1, 80, 0);
    }

    @Test
    public void clearingThePathKeepsTheUnsentStretchesBehindOneAwaitingItsRoute() {
        DatabaseMM database = DatabaseMM.getInstance(RuntimeEnvironment.getApplication());
        long awaiting = stretch(database, 0, true);
        stretch(database, 1, false);
        // After clearing, marking the awaiting stretch complete must leave both stretches to
        // upload, so deleteAllCurrentPathItems kept both unsent rows.
        database.deleteAllCurrentPathItems();
        database.updateCurrentPathItemSectionIncomplete(awaiting, 0);
        assertEquals(2, database.getCurrentPathItemsToUpload().size());
    }

    @Test
    public void fixesTakenOfflineAreUploadedWhenTheAlarmGoesOffOnline() {
        // app_caching is set on the fleet record before going on duty. Three fixes are then driven
        // offline, and no upload call may reach the backend.
        backend.state.fleet.addProperty("app_caching", 1);
        onDuty();
        Host.setOnline(false);
        drive(0, 2);
        assertTrue(backend.calls("/update_fleet_location").isEmpty());

        Host.setOnline(true);
        // Back online, firing UPLOAD_PATH must send the stored path in one call. That call's
        // location JSON array holds two points, and the first has net 0.
        Host.fireAlarm(MeteringService.UPLOAD_PATH);
        Host.waitFor("the uploaded path", () -> serverHasPointAt(0) && serverHasPointAt(1));
        assertEquals(1, backend.calls("/update_fleet_location").size());
        JsonArray sent = JsonParser.parseString(backend.calls("/update_fleet_location").get(0).get("location")).getAsJsonArray();
        assertEquals(2, sent.size());
        assertEquals(0, sent.get(0).getAsJsonObject().get("net").getAsInt());
    }
}
