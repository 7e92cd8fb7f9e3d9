// Stand-in for the libv2ray core (a native Go library, not served in a registry). It runs only the
// config's socks inbound: SOCKS5 CONNECT with no authentication on loopback, each connection
// relayed straight to its target. Outbounds are not used.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class V2RayPoint {
    private V2RayVPNServiceSupportsSet supportSet;
    private String configureFileContent;
    private volatile ServerSocket inbound;
    private Thread acceptThread;

    public void setSupportSet(V2RayVPNServiceSupportsSet supportSet) {
        this.supportSet = supportSet;
    }

    public void setConfigureFileContent(String configureFileContent) {
        this.configureFileContent = configureFileContent;
    }

    public boolean getIsRunning() {
        return inbound != null && !inbound.isClosed();
    }

    /** Throws when the config is not JSON or has no socks inbound. */
    public synchronized void runLoop() throws Exception {
        ServerSocket serverSocket = new ServerSocket(socksPort(new JSONObject(configureFileContent)), 50, InetAddress.getLoopbackAddress());
        inbound = serverSocket;
        acceptThread = startThread(() -> {
            try {
                while (true) {
                    Socket client = serverSocket.accept();
                    startThread(() -> relay(client));
                }
            } catch (IOException closed) {
                // stopLoop closed the inbound
            }
        });
    }

    /** Returns once the inbound's port is free again. */
    public synchronized void stopLoop() throws Exception {
        if (inbound != null) {
            inbound.close();
            acceptThread.join(); // the socket is released when its blocked accept ends
        }
        inbound = null;
    }

    private static int socksPort(JSONObject config) throws JSONException {
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("socks".equals(inbound.optString("protocol"))) return inbound.getInt("port");
        }
        throw new JSONException("no socks inbound");
    }

    private static Thread startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "v2ray-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void relay(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]); // offered methods
            out.write(new byte[]{5, 0}); // no authentication
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int addressType = in.readUnsignedByte();
            String host;
            if (addressType == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[addressType == 1 ? 4 : 16];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0}); // only CONNECT
                return;
            }
            try (Socket target = new Socket(host, port)) {
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                startThread(() -> copy(in, target, true));
                copy(target.getInputStream(), socket, false);
            }
        } catch (IOException e) {
            // the client or the target went away
        }
    }

    private static void copy(InputStream from, Socket to, boolean halfClose) {
        try {
            from.transferTo(to.getOutputStream());
            if (halfClose) to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }
}
