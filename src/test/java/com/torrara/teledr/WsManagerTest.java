/*
 * Tests WsManager starting and stopping the libv2ray core. Traffic through its socks inbound
 * reaches a local echo socket, and bad JSON does not start it. A second restart right after
 * another is dropped, and a start still ends when stopping the core fails. tearDown stops the core
 * after each test so its port is free for the next.
 */
package com.torrara.teledr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import libv2ray.V2RayPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WsManagerTest {
    private final WsManager wsManager = new WsManager();

    /**
     * A minimal config whose socks inbound listens on the given loopback port.
     */
    private static String config(int socksPort) {
        return "{\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":" + socksPort + ",\"protocol\":\"socks\"}],"
                + "\"outbounds\":[{\"protocol\":\"vmess\",\"streamSettings\":{\"network\":\"ws\"}}]}";
    }

    @After
    public void tearDown() {
        wsManager.stopV2Ray();
    }

    @Test
    public void theCoreRelaysThroughItsSocksInboundUntilStopped() throws Exception {
        // Port 0 picks a free port. The thread accepts one peer and sends back the four bytes it
        // reads.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    peer.getOutputStream().write(peer.getInputStream().readNBytes(4));
                } catch (IOException ignored) {
                    // the test fails on its side
                }
            }).start();
            assertTrue(wsManager.startV2Ray(config(30002)));

            Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 30002));
            try (Socket socket = new Socket(socks)) {
                // An unresolved address hands the name localhost to the socks inbound to resolve,
                // instead of the local resolver.
                socket.connect(InetSocketAddress.createUnresolved("localhost", echo.getLocalPort()));
                socket.getOutputStream().write("ping".getBytes());
                InputStream in = socket.getInputStream();
                assertArrayEquals("ping".getBytes(), in.readNBytes(4));
            }
        }
        // After the stop the core is not running and its port is closed.
        wsManager.stopV2Ray();
        assertFalse(wsManager.isRunning());
        assertFalse(StandInServers.listening(30002));
    }

    @Test
    public void aBadConfigDoesNotStart() {
        assertFalse(wsManager.startV2Ray("{not json"));
        assertFalse(wsManager.isRunning());
    }

    @Test
    public void aSecondRestartWithinOneSecondIsDropped() {
        assertTrue(wsManager.startV2Ray(config(30002)));
        wsManager.startV2Ray(config(30003)); // running: restarts with the new config
        assertTrue(StandInServers.listening(30003));
        wsManager.startV2Ray(config(30002)); // a restart again at once: dropped
        assertTrue(StandInServers.listening(30003));
        // The dropped start left the 30003 core running, so nothing listens on 30002.
        assertFalse(StandInServers.listening(30002));
    }

    @Test
    public void aStartWhileTheCoreFailsToStopEndsInsteadOfRestartingAgainAndAgain() throws Exception {
        // A one-element array lets the test flip the flag after the anonymous class has captured
        // it.
        boolean[] stopFails = {true};
        // Replaces the private v2RayPoint with one whose stopLoop throws while the flag is set.
        Field point = WsManager.class.getDeclaredField("v2RayPoint");
        point.setAccessible(true);
        point.set(wsManager, new V2RayPoint() {
            @Override
            public synchronized void stopLoop() throws Exception {
                if (stopFails[0]) throw new Exception("stop failed");
                super.stopLoop();
            }
        });
        try {
            assertTrue(wsManager.startV2Ray(config(30002)));
            // This second start must first stop the running core; the failing stop still lets the
            // call return, with true.
            assertTrue(wsManager.startV2Ray(config(30002)));
        } finally {
            // Reset so that tearDown's stopV2Ray can stop the core.
            stopFails[0] = false;
        }
    }
}
