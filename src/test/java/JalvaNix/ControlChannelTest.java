package JalvaNix;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Test;

/** ControlChannel's length-prefixed frames over TransportComponent, against the test's own loopback socket. */
public class ControlChannelTest {
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    ChannelSettings settings(int port) {
        return settings(port, 0);
    }

    ChannelSettings settings(int port, int mode) {
        return new ChannelSettings() {
            public int getMode() { return mode; }
            public int getTimeout() { return 10; }
            public String getRemoteHost() { return "127.0.0.1"; }
            public int getRemotePort() { return port; }
            public String getLocalHost() { return ""; }
            public int getLocalPort() { return 0; }
            public void onDataReceived(byte[] content, String host, int p) {
                received.add(new String(content) + "@" + host + ":" + (p == port));
            }
        };
    }

    ChannelListener listener() {
        return new ChannelListener() {
            public void onError(int code, String message) {
                events.add("error " + code);
            }

            public void onStatus(String host, int port, String message) {
                events.add("status " + host + " " + message.split(" ")[0]);
            }

            public void onData(String host, int port, byte[] data, String requestUrl, String method, String contentType, boolean[] status) {
            }
        };
    }

    static byte[] frames(String... texts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (String text : texts) {
            out.write(text.length() >> 8);
            out.write(text.length());
            out.writeBytes(text.getBytes());
        }
        return out.toByteArray();
    }

    @Test
    public void framesWrittenAndReassembled() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ControlChannel channel = new ControlChannel(listener(), null, settings(server.getLocalPort()));
            channel.setControlActive(true);
            channel.writeFramed("ping".getBytes());
            try (Socket peer = server.accept()) {
                InputStream in = peer.getInputStream();
                assertArrayEquals(frames("ping"), in.readNBytes(6));
                assertEquals("status 127.0.0.1 Connected", events.poll(5, TimeUnit.SECONDS));
                OutputStream out = peer.getOutputStream();
                byte[] split = frames("x".repeat(300));
                out.write(CmsUtil.concat(frames("a", "bc"), CmsUtil.slice(split, 0, 1)));
                out.flush();
                Thread.sleep(200);
                out.write(CmsUtil.slice(split, 1, split.length));
                out.flush();
                assertEquals("a@127.0.0.1:true", received.poll(5, TimeUnit.SECONDS));
                assertEquals("bc@127.0.0.1:true", received.poll(5, TimeUnit.SECONDS));
                assertEquals("x".repeat(300) + "@127.0.0.1:true", received.poll(5, TimeUnit.SECONDS));
                channel.writeFramed("bye".getBytes());
                assertArrayEquals(frames("bye"), in.readNBytes(5));
                peer.setSoLinger(true, 0);
            }
            assertEquals("error 102", events.poll(5, TimeUnit.SECONDS));
            assertEquals("status 127.0.0.1 Disconnected", events.poll(5, TimeUnit.SECONDS));
            assertFalse(channel.isConnected());
            assertNull(received.poll());
        }
    }

    @Test
    public void refusedConnectionAndDoubleActivationAreErrors() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ControlChannel channel = new ControlChannel(listener(), null, settings(port));
        channel.setControlActive(true);
        for (Runnable call : List.<Runnable>of(() -> channel.setControlActive(true), () -> channel.writeFramed("x".getBytes()))) {
            try {
                call.run();
                fail();
            } catch (CmsException e) {
                assertTrue(e.getCode() == 104 || e.getCode() == 101);
            }
        }
        assertNull(events.poll());
    }

    @Test
    public void secureModeRefusesACertificateForAnotherHost() throws Exception {
        Path store = Files.createTempDirectory("tls").resolve("server.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "server", "-dname", "CN=other.example", "-validity", "2", "-keystore", store.toString(),
                "-storepass", "changeit").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLContext before = SSLContext.getDefault();
        SSLContext.setDefault(context); // the certificate is trusted, but it names other.example, not 127.0.0.1
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    peer.getInputStream().read();
                } catch (java.io.IOException e) {
                }
            }).start();
            ControlChannel channel = new ControlChannel(listener(), null, settings(server.getLocalPort(), 2));
            channel.setControlActive(true);
            try {
                channel.writeFramed("ping".getBytes());
                fail("sent to a host the certificate does not name");
            } catch (CmsException e) {
                assertTrue(e.getMessage(), e.getCode() == 107 || e.getCode() == 108);
            }
        } finally {
            SSLContext.setDefault(before);
        }
    }
}
