/*
 * Runs an embedded V2Ray core in-process from a config string, with start, stop and a throttled
 * restart. V2RayCallback answers every VPN-service hook with 0 and does nothing else. startV2Ray
 * stores the config and either starts the loop, or hands off to restartV2Ray if the core is
 * already running. restartV2Ray stops the core and starts it again with the stored config, at most
 * once per second.
 */
package com.torrara.teledr;

import android.util.Log;

import libv2ray.Libv2ray;
import libv2ray.V2RayPoint;
import libv2ray.V2RayVPNServiceSupportsSet;

import org.telegram.messenger.BuildVars;

public class WsManager {
    private V2RayPoint v2RayPoint;
    private V2RayCallback v2RayCallback;
    /**
     * The last config given to startV2Ray. restartV2Ray reuses it and does nothing while it is
     * null.
     */
    private String config;
    private long lastRestart = 0;

    public WsManager() {
        v2RayPoint = Libv2ray.newV2RayPoint();
        v2RayCallback = new V2RayCallback();
    }

    private class V2RayCallback implements V2RayVPNServiceSupportsSet {
        @Override
        public long onEmitStatus(long l, String s) {
            return 0;
        }

        @Override
        public long prepare() {
            return 0;
        }

        @Override
        public long protect(long l) {
            return 0;
        }

        @Override
        public long sendFd() {
            return 0;
        }

        @Override
        public long setup(String s) {
            return 0;
        }

        @Override
        public long shutdown() {
            return 0;
        }
    }

    /**
     * Exceptions from runLoop are only logged, so a failed start shows up only as a false return.
     */
    public boolean startV2Ray(String conf) {

        config = conf;

        if(BuildVars.DEBUG_VERSION) Log.i("WsManager", "Config Set: " + config);

        if (!v2RayPoint.getIsRunning()) {
            v2RayPoint.setSupportSet(v2RayCallback);
            v2RayPoint.setConfigureFileContent(config);

            if(BuildVars.DEBUG_VERSION) Log.i("WsManager", "Stating with Config: " + config);

            try {
                v2RayPoint.runLoop();
            } catch (Exception e) {
                e.printStackTrace();
                if(BuildVars.DEBUG_VERSION) Log.e("WsManager", "Start Error");
            }
            if(BuildVars.DEBUG_VERSION) Log.e("WsManager", "Running: " + v2RayPoint.getIsRunning());
        } else {
            restartV2Ray();
        }

        // After the else branch, this reports whatever state the restart left, including when the
        // restart was skipped by its one-second window.
        return v2RayPoint.getIsRunning();
    }

    public void stopV2Ray() {
        try {
            v2RayPoint.stopLoop();

            if(BuildVars.DEBUG_VERSION) Log.e("WsManager", "Stopped, Running: " + v2RayPoint.getIsRunning());
        } catch (Exception e) {
            if(BuildVars.DEBUG_VERSION) Log.e("WsManager", "Stop Error");
            e.printStackTrace();
        }
    }

    /**
     * lastRestart starts at 0, so the first restart always passes the window. Example: a restart
     * 800 ms after the previous one gives 800 ≤ 1000 and is ignored.
     */
    public void restartV2Ray() {
        if(config == null) return;

        long sinceLast = System.currentTimeMillis() - lastRestart;
        if(sinceLast <= 1000) {
            if(BuildVars.DEBUG_VERSION) Log.d("WsManager", String.format("Restart V2Ray Cancelled, Since last restart passed: %d", sinceLast));
            return;
        }

        // The time is recorded before the restart, so a core still running after the stop makes
        // startV2Ray's own restart call fall in the window. A restart that returned early leaves
        // the window unchanged.
        lastRestart = System.currentTimeMillis();

        stopV2Ray();
        startV2Ray(config);

        if(BuildVars.DEBUG_VERSION) Log.i("WsManager", "Service Restarted");
    }

    public boolean isRunning() {
        return v2RayPoint.getIsRunning();
    }
}
