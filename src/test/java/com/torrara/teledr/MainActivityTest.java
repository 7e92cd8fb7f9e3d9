/*
 * Runs the whole start of MainActivity against the StandInServers rule. It waits until the ad
 * dialog is shown and both the install counter and the ad view callback have been requested, then
 * prints what happened. It then checks that the core listened on 30002, and that destroying the
 * activity stops the core and leaves no receiver registered.
 */
package com.torrara.teledr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: `mvn test -Dtest=MainActivityTest` runs it against the stand-ins and prints
 * what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StandInServers servers = new StandInServers();

    /**
     * The ad dialog is told apart from the update dialog by its lblTitle view; null until it is
     * shown.
     */
    private static Dialog adDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.lblTitle) != null) return dialog;
        }
        return null;
    }

    @Test
    public void theStartShowsTheAdAndCountsThisInstallThroughTheCore() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandInServers.waitFor(() -> adDialog() != null && servers.requests.contains("stats.example/counter.php?id=5")
                && servers.requests.contains("ads.example/view.php?id=3"));
        boolean coreRunning = StandInServers.listening(30002);
        String adTitle = ((TextView) adDialog().findViewById(R.id.lblTitle)).getText().toString();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("core running, socks inbound 127.0.0.1:30002: " + coreRunning);
        System.out.println("ad dialog shown: " + adTitle);
        // forced is printed as the inverse of cancelable, matching setCancelable(!isForce) in
        // MainActivity.
        System.out.println("update offered: " + shadowOf(update).getMessage() + " forced: " + !shadowOf(update).isCancelable());
        System.out.println("requests the stand-in servers saw: " + servers.requests);

        assertTrue(coreRunning);
        assertEquals("Stand-in ad", adTitle);
        // onDestroy unregisters each manager and stops the core, so the port closes and no
        // receiver is left on the application.
        controller.destroy();
        assertFalse(StandInServers.listening(30002));
        assertTrue(shadowOf(controller.get().getApplication()).getRegisteredReceivers().isEmpty());
    }
}
