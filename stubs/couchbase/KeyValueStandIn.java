/*
 * Stands in for the key-value (data) port of a Couchbase Server node, 11210 plain and 11207 TLS, which no package
 * registry here provides. It answers the part of the memcached binary protocol that a client bootstraps with:
 * HELLO, SASL_LIST_MECHS, SASL_AUTH and SASL_STEP with PLAIN, and GET_CLUSTER_CONFIG, whose cluster map has one node in
 * `nodesExt` listing the service ports given (point n1ql and cbas at CouchbaseStandIn.java's port to run queries).
 * JDK only; run beside CouchbaseStandIn as:
 *   java stubs/couchbase/KeyValueStandIn.java <port> <tlsPort> <folder> <user:password> [name=value ...]
 * The TLS certificate (CN and SAN localhost, 127.0.0.1) is made with keytool into <folder>/kv.p12 and written as PEM
 * to <folder>/kv.pem, unless there already. name=value: a service port (n1ql=8093, cbasSSL=18095, ...), hostname=h
 * and external=h for the node's hostname and alternateAddresses, sasl=step to answer the first SASL_AUTH with
 * "continue" (0x21).
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KeyValueStandIn {
    static final char[] PASS = "changeit".toCharArray();
    static String credentials;
    static Map<String, String> options = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]), tlsPort = Integer.parseInt(args[1]);
        File dir = new File(args[2]);
        credentials = "\0" + args[3].replaceFirst(":", "\0");
        for (int i = 4; i < args.length; i++) {
            options.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        options.put("kv", "" + port);
        options.put("kvSSL", "" + tlsPort);
        File store = new File(dir, "kv.p12");
        boolean made = !store.exists();
        if (made) {
            run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "kv", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASS);
        }
        if (made) {
            Files.writeString(new File(dir, "kv.pem").toPath(), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder()
                    .encodeToString(keys.getCertificate("kv").getEncoded()) + "\n-----END CERTIFICATE-----\n");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        for (String lo : new String[] {"127.0.0.1", "::1"}) { // a proxy may reach localhost at either
            try {
                listen(new ServerSocket(port, 50, InetAddress.getByName(lo)));
                listen(tls.getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getByName(lo)));
            } catch (java.io.IOException e) {
                if (lo.equals("127.0.0.1")) throw e;
            }
        }
        System.out.println("Couchbase key-value stand-in on 127.0.0.1:" + port + " and TLS " + tlsPort);
    }

    static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    static void listen(ServerSocket server) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
    }

    static void serve(Socket socket) {
        boolean authenticated = false, stepped = false;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header);
                int opcode = header[1] & 0xFF, keyLength = h.getShort(2) & 0xFFFF, extras = header[4] & 0xFF;
                byte[] body = new byte[h.getInt(8)];
                in.readFully(body);
                String key = new String(body, extras, keyLength, StandardCharsets.UTF_8);
                String value = new String(body, extras + keyLength, body.length - extras - keyLength, StandardCharsets.UTF_8);
                int status = 0;
                String answer = "";
                if (opcode == 0x1f) { // HELLO: no features
                } else if (opcode == 0x20) { // SASL_LIST_MECHS
                    answer = "SCRAM-SHA512 SCRAM-SHA256 SCRAM-SHA1 PLAIN";
                } else if (opcode == 0x21 && key.equals("PLAIN") && "step".equals(options.get("sasl")) && !stepped) {
                    stepped = true;
                    status = 0x21; // continue: the client answers with SASL_STEP
                } else if ((opcode == 0x21 || opcode == 0x22) && key.equals("PLAIN")) {
                    authenticated = value.equals(credentials);
                    status = authenticated ? 0 : 0x20;
                    answer = authenticated ? "Authenticated" : "Auth failure";
                } else if (opcode == 0xb5) { // GET_CLUSTER_CONFIG
                    status = authenticated ? 0 : 0x24;
                    answer = authenticated ? clusterMap() : "";
                } else {
                    status = 0x81; // unknown command
                }
                byte[] a = answer.getBytes(StandardCharsets.UTF_8);
                ByteBuffer reply = ByteBuffer.allocate(24 + a.length);
                reply.put((byte) 0x81).put((byte) opcode).putShort((short) 0).put((byte) 0)
                        .put((byte) (opcode == 0xb5 && status == 0 ? 1 : 0)).putShort((short) status).putInt(a.length)
                        .putInt(h.getInt(12)).putLong(0).put(a);
                out.write(reply.array());
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    static String clusterMap() {
        StringBuilder services = new StringBuilder();
        for (Map.Entry<String, String> e : options.entrySet()) {
            if (e.getValue().matches("\\d+")) {
                services.append(services.length() == 0 ? "" : ",").append('"').append(e.getKey()).append("\":").append(e.getValue());
            }
        }
        String node = "{\"services\":{" + services + "},\"thisNode\":true";
        if (options.containsKey("hostname")) node += ",\"hostname\":\"" + options.get("hostname") + "\"";
        if (options.containsKey("external")) {
            node += ",\"alternateAddresses\":{\"external\":{\"hostname\":\"" + options.get("external") + "\"}}";
        }
        return "{\"rev\":1,\"nodesExt\":[" + node + "}],\"clusterCapabilitiesVer\":[1,0]}";
    }
}
