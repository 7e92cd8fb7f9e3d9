package com.torrara.teledr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.rules.ExternalResource;

/**
 * Stand-ins of the app's servers (ads.example, stats.example, mirror1..4.example): HTTPS on
 * 127.0.0.1:443 serving stubs/servers/HOST/PATH, with counter.php and view.php answering 200 and
 * anything else 404. stubs/hosts, given to the JVM by the pom, points the names here; the
 * certificate's root is trusted through the javax.net.ssl.trustStore properties. Firebase Remote
 * Config's stand-in reads stubs/remote-config.json unless a test points it elsewhere.
 */
public class StandInServers extends ExternalResource {
    private static final String[] HOSTS = {"localhost", "ads.example", "stats.example",
            "mirror1.example", "mirror2.example", "mirror3.example", "mirror4.example"};
    private static final HandshakeCertificates serverCertificates = trustStandInCertificate();

    /** Bodies served in place of a file, keyed "host/path". */
    public final Map<String, String> overrides = new ConcurrentHashMap<>();
    /** Every request seen, as "host/path?query". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;

    @Override
    protected void before() throws Throwable {
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, "stubs/remote-config.json");
        FirebaseRemoteConfig.getInstance().fetch(0); // so the app's cached fetch reads this file
        server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String seen = request.getHeader("Host") + request.getPath();
                requests.add(seen);
                String name = seen.split("\\?")[0];
                File file = new File("stubs/servers/" + name);
                try {
                    if (name.endsWith(".php")) return new MockResponse();
                    if (overrides.containsKey(name)) return new MockResponse().setBody(overrides.get(name));
                    if (file.isFile()) return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception ignored) {
            // already down
        }
    }

    /** Runs when a test first names this class, before the code under test builds a client. */
    private static HandshakeCertificates trustStandInCertificate() {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().signedBy(root);
        for (String host : HOSTS) leaf.addSubjectAlternativeName(host);
        File file = new File("target/stand-in-truststore.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("stand-in-root", root.certificate());
            trustStore.store(out, "stand-in".toCharArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        return new HandshakeCertificates.Builder().heldCertificate(leaf.build(), root.certificate()).build();
    }

    /** True when something on this machine accepts connections on the port. */
    public static boolean listening(int port) {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
