/*
 * Tests UserCounter with no proxy. It fetches users.json and reports a new id through counter.php,
 * saving the id and the fetch time. An id already counted is not reported, and a recent fetch time
 * skips the fetch.
 */
package com.torrara.teledr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;

@RunWith(RobolectricTestRunner.class)
public class UserCounterTest {
    @Rule
    public StandInServers servers = new StandInServers();

    private final SharedPreferences settings = MessagesController.getGlobalMainSettings();

    @Test
    public void aNewIdIsCountedAndSaved() throws Exception {
        new UserCounter(false).register();
        // The served id is 5; saving it is the step waited for.
        StandInServers.waitFor(() -> settings.getInt("lastUserCounterId", 0) == 5);
        assertEquals(List.of("stats.example/users.json", "stats.example/counter.php?id=5"), servers.requests);
        assertTrue(settings.getLong("lastUserCounterFetch", 0) > 0);
    }

    @Test
    public void nothingIsCountedForACountedIdNorFetchedWithin24Hours() throws Exception {
        settings.edit().putInt("lastUserCounterId", 5).commit();
        new UserCounter(false).register();
        StandInServers.waitFor(() -> servers.requests.size() == 1);
        // Writing the current time as the last fetch makes the next register skip fetching; the
        // pause gives a stray request time to appear.
        settings.edit().putLong("lastUserCounterFetch", System.currentTimeMillis()).commit();
        new UserCounter(false).register();
        Thread.sleep(300);
        assertEquals(List.of("stats.example/users.json"), servers.requests);
    }
}
