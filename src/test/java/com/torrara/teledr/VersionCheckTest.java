/*
 * Tests VersionCheck against the mirror hosts of the StandInServers rule. Mirrors are tried in
 * turn until one answers, and the listener gets whether the upgrade is forced and the store link.
 * version_check_timestamp blocks another check until it is cleared. check waits for that
 * timestamp, which is written once a check completes.
 */
package com.torrara.teledr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private static final String PLAY_URL = "market://details?id=com.torrara.teledr";

    @Rule
    public StandInServers servers = new StandInServers();

    private final List<String> upgrades = new CopyOnWriteArrayList<>();

    private void check(String versions) throws Exception {
        // Null leaves mirror2 on its default answer.
        if (versions != null) servers.overrides.put("mirror2.example/ver-com.teledr.json", versions);
        new VersionCheck().register((isForce, playUrl) -> upgrades.add(isForce + " " + playUrl));
        StandInServers.waitFor(() -> MessagesController.getGlobalMainSettings().getLong("version_check_timestamp", 0) != 0);
    }

    @Test
    public void theNextMirrorAnswersWhenTheFirstFailsThenNoCheckWithinTheWindowButOnceItHasPassed() throws Exception {
        check(null);
        // mirror1 gives no usable answer, so mirror2 is asked next, and its answer makes the
        // upgrade forced.
        assertEquals(List.of("mirror1.example/ver-com.teledr.json", "mirror2.example/ver-com.teledr.json"), servers.requests);
        assertEquals(List.of("true " + PLAY_URL), upgrades);

        VersionCheck versionCheck = new VersionCheck();
        // Within the window a new VersionCheck makes no request and calls no listener; the pause
        // gives either time to appear.
        versionCheck.register((isForce, playUrl) -> upgrades.add("again"));
        Thread.sleep(300);
        assertEquals(2, servers.requests.size());
        assertEquals(1, upgrades.size());

        MessagesController.getGlobalMainSettings().edit().remove("version_check_timestamp").commit();
        // Clearing the timestamp makes the check due again, and this instance calls its new
        // listener.
        versionCheck.register((isForce, playUrl) -> upgrades.add("due"));
        StandInServers.waitFor(() -> MessagesController.getGlobalMainSettings().getLong("version_check_timestamp", 0) != 0);
        assertEquals(List.of("true " + PLAY_URL, "due"), upgrades);
    }

    @Test
    public void anUpgradeIsOptionalAtMinVersionAndNotOfferedWhenNotNewer() throws Exception {
        // currentVersion 2 offers an upgrade that minVersion 1 does not force. After the timestamp
        // is cleared, currentVersion 1 offers nothing, so one entry remains.
        check("{\"currentVersion\": 2, \"minVersion\": 1, \"playUrl\": \"" + PLAY_URL + "\"}");
        MessagesController.getGlobalMainSettings().edit().remove("version_check_timestamp").commit();
        check("{\"currentVersion\": 1, \"minVersion\": 1, \"playUrl\": \"" + PLAY_URL + "\"}");
        assertEquals(List.of("false " + PLAY_URL), upgrades);
    }

    @Test
    public void openPlayLinkStartsTheStoreLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new VersionCheck().openPlayLink(activity, PLAY_URL);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(PLAY_URL, started.getDataString());
    }
}
