/*
 * Drives Home's scan flow under Robolectric against the inherited in-process backend. The agent
 * signs in and opens the scanner from the side menu, and each scanned barcode's answer shows in a
 * dialog. A known barcode assigns its task in the backend's state. An unknown one gets a not-found
 * message, and both answers offer to scan another.
 */
package com.obvalin;

import static com.obvalin.Screen.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obvalin.activities.CustomScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityScanTest extends Hosted {


    /**
     * Reads the class of the activity started most recently without taking it off Robolectric's
     * queue of started activities.
     */
    private static String nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aScannedBarcodeGetsItsTaskAssignedAndTheAgentScansAnother() {
        Activity home = Host.logIn(backend);
        Host.waitFor("the day's tasks", () -> !backend.calls("/view_tasks_for_date").isEmpty());
        Host.idleFor(600);
        home.findViewById(R.id.llBurgerButton).performClick();
        Host.idleFor(600);
        home.findViewById(R.id.btnScanTasks).performClick();
        assertEquals(CustomScannerActivity.class.getName(), nextScreen());

        Host.scanBarcode(home, "PKG-8001");
        // Both answers end with this suffix: a period and a space, then the app's prompt to scan
        // another code.
        String another = ". " + home.getString(R.string.another_code);
        Host.waitFor("the answer", () -> dialogMessage() != null);
        assertEquals("Task 8001 is assigned to you" + another, dialogMessage());
        assertTrue(backend.state.tasks.toString().contains("\"barcode\":\"PKG-8001\""));

        // Confirming the dialog opens the scanner again, which the next line checks, before the
        // second scan.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(CustomScannerActivity.class.getName(), nextScreen());
        Host.scanBarcode(home, "PKG-0000");
        // Requiring two /scan_tasks calls keeps the wait from ending on the first answer's dialog.
        Host.waitFor("the second answer", () -> backend.calls("/scan_tasks").size() == 2 && dialogMessage() != null);
        assertEquals("No task has the barcode PKG-0000" + another, dialogMessage());
    }
}
