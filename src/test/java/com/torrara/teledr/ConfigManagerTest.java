/*
 * Tests ConfigManager with Firebase Remote Config reading a temporary file named through
 * SERVER_FILE_PROPERTY; serve writes the ws_hosts value into it. The asserts follow fetchConfig
 * with no waiting, so the listener has already run, which also lets events be a plain list. The
 * first host reported is kept in the main settings under tdr_ws_conf and is used when a fetch
 * brings none.
 */
package com.torrara.teledr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final ConfigManager.ConfigManagerListener listener = new ConfigManager.ConfigManagerListener() {
        @Override
        public void onServerAvailable(List<String> servers) {
            events.add("available " + servers);
        }

        @Override
        public void onNoServerAvailable() {
            events.add("none");
        }

        @Override
        public void onNoNetwork() {
            events.add("offline");
        }
    };
    private File serverFile;
    private ConfigManager configManager;

    @Before
    public void setUp() throws Exception {
        serverFile = folder.newFile("remote-config.json");
        // Set before each test so every fetch reads that test's own file.
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, serverFile.getPath());
        configManager = new ConfigManager(listener);
    }

    private void serve(String wsHosts) throws Exception {
        // The value goes into the JSON unescaped, so it must hold no quote or backslash.
        Files.writeString(serverFile.toPath(), "{\"ws_hosts\": \"" + wsHosts + "\"}");
    }

    private String savedHost() {
        return MessagesController.getGlobalMainSettings().getString("tdr_ws_conf", null);
    }

    @Test
    public void hostsReachTheListenerAndTheFirstIsSaved() throws Exception {
        // Split on commas and trimmed, with the empty piece after the trailing comma dropped:
        // [ws1.example, ws2.example].
        serve("ws1.example, ws2.example,");
        configManager.fetchConfig(false);
        assertEquals(List.of("available [ws1.example, ws2.example]"), events);
        assertEquals("ws1.example", savedHost());
    }

    @Test
    public void noHostsFallBackToTheSavedHostElseNoServer() throws Exception {
        // Empty hosts with nothing saved give none. Once a host is saved, the same empty result
        // gives the saved host. A missing file fails the fetch, which falls back to the saved host
        // as well.
        serve("");
        configManager.fetchConfig(false);
        MessagesController.getGlobalMainSettings().edit().putString("tdr_ws_conf", "saved.example").commit();
        configManager.fetchConfig(false);
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, new File(folder.getRoot(), "missing.json").getPath());
        new ConfigManager(listener).fetchConfig(false);
        assertEquals(List.of("none", "available [saved.example]", "available [saved.example]"), events);
    }

    @Test
    public void noNetworkGivesOnNoNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationLoader.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, only offline is reported.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        configManager.fetchConfig(false);
        assertEquals(List.of("offline"), events);
    }

    @Test
    public void cacheModeReusesTheCachedHostsWhileAFreshFetchGetsNewOnes() throws Exception {
        serve("old.example");
        configManager.fetchConfig(false);
        serve("new.example");
        // Cache mode reuses the hosts fetched just before, despite the changed file; a fetch
        // without it passes expiration 0 and reads new.example.
        configManager.fetchConfig(true);
        configManager.fetchConfig(false);
        assertEquals(List.of("available [old.example]", "available [old.example]", "available [new.example]"), events);
    }

    @Test
    public void aReturningNetworkFetchesAgain() throws Exception {
        serve("old.example");
        configManager.fetchConfig(false);
        serve("new.example");
        // The connectivity broadcast is delivered once the main looper idles. The fetch it causes
        // reads the changed file, so it is not served from the cache.
        ApplicationLoader.applicationContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("available [old.example]", "available [new.example]"), events);
    }
}
