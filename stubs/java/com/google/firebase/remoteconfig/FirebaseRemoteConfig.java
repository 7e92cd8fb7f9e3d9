// Stand-in for Firebase Remote Config (not served in a registry). Its "server" is a flat JSON
// object in the file named by the system property SERVER_FILE_PROPERTY.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class FirebaseRemoteConfig {
    public static final String SERVER_FILE_PROPERTY = "firebase.remoteconfig.file";

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private JSONObject fetched;
    private JSONObject active = new JSONObject();
    private long lastFetchMillis;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Answers from the last good fetch when it is younger than the interval; else reads the
     * server file. A missing or unreadable file fails the task.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        if (fetched != null && now - lastFetchMillis < TimeUnit.SECONDS.toMillis(minimumFetchIntervalInSeconds)) {
            return new Task<>(true);
        }
        try {
            byte[] data = Files.readAllBytes(Paths.get(System.getProperty(SERVER_FILE_PROPERTY)));
            fetched = new JSONObject(new String(data, StandardCharsets.UTF_8));
            lastFetchMillis = now;
            return new Task<>(true);
        } catch (Exception e) {
            return new Task<>(false);
        }
    }

    /** Makes the last fetched values the ones getString reads. */
    public synchronized Task<Boolean> activate() {
        if (fetched != null) active = fetched;
        return new Task<>(true);
    }

    /** The active value, or "" when the key is missing. */
    public synchronized String getString(String key) {
        return active.optString(key, "");
    }
}
