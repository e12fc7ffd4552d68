package JalvaNix;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cloud connections (FailoverConnection.connectToCloud): SRV records from dnsmasq, the key-value bootstrap against
 * stubs/couchbase/KeyValueStandIn.java, and FirewallType through tinyproxy, dante and microsocks; all started here on
 * loopback ports.
 */
public class CloudConnectTest {
    static final List<Process> processes = new ArrayList<Process>();
    static Path dir;
    static int dns, tunnel, socks4, socks5, queryTls;
    static String query;
    static CouchbaseStandInRunner couchbase;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("cloud");
        Files.createDirectories(dir.resolve("bare"));
        int kv = port(), kvTls = port(), bare = port(), dead = port();
        dns = port();
        tunnel = port();
        socks4 = port();
        socks5 = port();
        queryTls = port();
        String java = System.getProperty("java.home") + "/bin/java", standIn = "stubs/couchbase/KeyValueStandIn.java";
        start("bare", java, standIn, "" + bare, "" + port(), dir.resolve("bare").toString(), "admin:secret", "sasl=step",
                "cbas=8095");
        Files.writeString(dir.resolve("dnsmasq.conf"), String.join("\n", "port=" + dns, "listen-address=127.0.0.1",
                "bind-interfaces", "no-resolv", "no-hosts", "local=/test/", "pid-file=" + dir.resolve("dnsmasq.pid"),
                "srv-host=_couchbase._tcp.cluster.test,localhost," + dead + ",0",
                "srv-host=_couchbase._tcp.cluster.test,localhost," + kv + ",10",
                "srv-host=_couchbases._tcp.cluster.test,localhost," + kvTls,
                "srv-host=_couchbase._tcp.bare.test,localhost," + bare, ""));
        start("dnsmasq", "/usr/sbin/dnsmasq", "-k", "-C", dir.resolve("dnsmasq.conf").toString());
        Files.writeString(dir.resolve("tinyproxy.conf"), String.join("\n", "Port " + tunnel, "Listen 127.0.0.1",
                "Allow 127.0.0.1", "BasicAuth fwuser fwpass", ""));
        start("tinyproxy", "/usr/bin/tinyproxy", "-d", "-c", dir.resolve("tinyproxy.conf").toString());
        Files.writeString(dir.resolve("danted.conf"), String.join("\n", "logoutput: stderr",
                "internal: 127.0.0.1 port = " + socks4, "external: 127.0.0.1", "clientmethod: none", "socksmethod: none",
                "user.privileged: root", "user.unprivileged: nobody", "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }",
                "socks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }", ""));
        start("danted", "/usr/sbin/danted", "-f", dir.resolve("danted.conf").toString(), "-p", dir.resolve("danted.pid").toString());
        start("microsocks", "/usr/bin/microsocks", "-i", "127.0.0.1", "-p", "" + socks5, "-u", "fwuser", "-P", "fwpass");
        couchbase = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        query = "" + couchbase.port;
        couchbase.createBucket("cloud");
        couchbase.putDocument("cloud", "k1", "{\"name\":\"one\"}");
        start("kv", java, standIn, "" + kv, "" + kvTls, dir.toString(), "admin:secret", "hostname=node-a.invalid",
                "external=127.0.0.1", "n1ql=" + query, "n1qlSSL=" + queryTls, "cbas=" + query, "cbasSSL=18095");
        // socat: TLS with the stand-in's certificate in front of the Couchbase stand-in
        for (int i = 0; i < 300 && !Files.exists(dir.resolve("kv.pem")); i++) Thread.sleep(100);
        new ProcessBuilder("openssl", "pkcs12", "-in", dir + "/kv.p12", "-nodes", "-passin", "pass:changeit", "-out",
                dir + "/key.pem").start().waitFor();
        start("socat", "socat", "openssl-listen:" + queryTls + ",bind=127.0.0.1,fork,reuseaddr,verify=0,cert=" + dir
                + "/key.pem", "tcp:127.0.0.1:" + query);
        for (int p : new int[] {kv, kvTls, bare, dns, tunnel, socks4, socks5, queryTls}) {
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", p)) {
                    break;
                } catch (java.io.IOException e) {
                    assertTrue("a server did not start on port " + p + ", see " + dir, i < 300);
                    Thread.sleep(100);
                }
            }
        }
    }

    static int port() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void start(String name, String... command) throws Exception {
        processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(name + ".out").toFile()).start());
    }

    @AfterClass
    public static void stop() throws Exception {
        couchbase.stop();
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
    }

    /** Cloud connection settings (DNSServer, User, Password) with the pairs given over them. */
    static Map<String, String> settings(String... pairs) {
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        map.put("ConnectionMode", "cloud");
        map.put("DNSServer", "127.0.0.1:" + dns);
        map.put("User", "admin");
        map.put("Password", "secret");
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Opens a FailoverConnection on the settings; returns the error it stored, or null. */
    static String connect(Map<String, String> map) throws Exception {
        ConnectionInfo info = (ConnectionInfo) Proxy.newProxyInstance(CloudConnectTest.class.getClassLoader(),
                new Class[] {ConnectionInfo.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setProperty")) {
                        map.put((String) args[0], (String) args[1]);
                    }
                    return method.getName().matches("getProperty|get") ? map.get(args[0]) : null;
                });
        FailoverConnection connection = new FailoverConnection(info, null);
        try {
            if (map.get("_activeServer") == null) {
                connection.validateConnection();
            }
            return null;
        } catch (PrefixedException e) {
            return e.getMessage();
        }
    }

    void assertEndpoint(String server, String port, Map<String, String> map) throws Exception {
        assertNull(connect(map));
        assertEquals(server, map.get("_activeServer"));
        assertEquals(port, map.get("_activePort"));
    }

    @Test
    public void cloudBootstrapPicksTheQueryEndpoint() throws Exception {
        // the first SRV record names a closed port; the node's external address wins over its hostname
        assertEndpoint("http://127.0.0.1", query, settings("Server", "cluster.test"));
        assertEndpoint("https://127.0.0.1", "18095", settings("Server", "https://cluster.test", "CouchbaseService",
                "Analytics", "SSLServerCert", dir.resolve("kv.pem").toString()));
        // SASL continue status, then SASL_STEP; a node without hostname is the one connected to
        assertEndpoint("http://localhost", "8095", settings("Server", "bare.test", "CouchbaseService", "Analytics"));
    }

    @Test
    public void cloudQueryThroughDriverManager() throws Exception {
        // the stand-in's analytics service has the dataset Default.<bucket>
        for (String[] service : new String[][] {{"N1QL", "cloud"}, {"Analytics", "`Default.cloud`"}}) {
            try (Connection c = DriverManager.getConnection("jdbc:couchbase:ConnectionMode=cloud;Server=cluster.test;DNSServer=127.0.0.1:"
                    + dns + ";User=admin;Password=secret;WebConsolePort=" + query + ";CouchbaseService=" + service[0])) {
                ResultSet rs = c.createStatement().executeQuery("SELECT name FROM " + service[1]);
                assertTrue(rs.next());
                assertEquals("one", rs.getString("name"));
            }
        }
    }

    static String cloudQuery(String options) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:couchbase:ConnectionMode=cloud;DNSServer=127.0.0.1:" + dns
                + ";User=admin;Password=secret;" + options)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT name FROM cloud");
            assertTrue(rs.next());
            return rs.getString("name");
        }
    }

    @Test
    public void cloudQueryOverTlsTrustsSslServerCert() throws Exception {
        assertEquals("one", cloudQuery("Server=https://cluster.test;WebConsolePort=" + queryTls + ";SSLServerCert="
                + dir.resolve("kv.pem")));
    }

    @Test
    public void cloudQueryThroughFirewall() throws Exception {
        assertEquals("one", cloudQuery("Server=cluster.test;WebConsolePort=" + query + ";FirewallType=TUNNEL;"
                + "FirewallServer=127.0.0.1;FirewallPort=" + tunnel + ";FirewallUser=fwuser;FirewallPassword=fwpass"));
        assertTrue(Files.readString(dir.resolve("tinyproxy.out")).contains("CONNECT 127.0.0.1:" + query + " "));
    }

    @Test
    public void cloudErrors() throws Exception {
        String failed = "Failed to get cloud connection: ";
        Map<String, String> map = settings("Server", "cluster.test");
        map.remove("DNSServer");
        assertEquals(failed + "A DNSServer must be provided when making a Cloud connection", connect(map));
        assertEquals(failed + "Could not find any cloud nodes. Please check your Server setting.",
                connect(settings("Server", "nothing.test")));
        assertEquals(failed + "Failed to authenticate to server: credentials rejected",
                connect(settings("Server", "cluster.test", "Password", "wrong")));
        assertEquals(failed + "Could not find any nodes configured for N1QL", connect(settings("Server", "bare.test")));
        assertEquals("Multiple servers cannot be used with Cloud connections",
                connect(settings("Server", "cluster.test,other.test")));
        // the TLS certificate must be the one SSLServerCert names
        String error = connect(settings("Server", "cluster.test", "UseSSL", "true", "SSLServerCert",
                dir.resolve("bare/kv.pem").toString()));
        assertTrue(error, error.startsWith(failed) && error.contains("PKIX"));
    }

    @Test
    public void cloudBootstrapThroughFirewall() throws Exception {
        String[][] firewalls = {{"TUNNEL", "" + tunnel, "fwuser"}, {"SOCKS4", "" + socks4, ""}, {"SOCKS5", "" + socks5, "fwuser"}};
        for (String[] f : firewalls) {
            assertEndpoint("https://127.0.0.1", "" + queryTls, settings("Server", "cluster.test", "UseSSL", "true",
                    "SSLServerCert", dir.resolve("kv.pem").toString(), "FirewallType", f[0], "FirewallServer", "127.0.0.1",
                    "FirewallPort", f[1], "FirewallUser", f[2], "FirewallPassword", "fwpass"));
        }
        String error = connect(settings("Server", "cluster.test", "FirewallType", "TUNNEL", "FirewallServer", "127.0.0.1",
                "FirewallPort", "" + tunnel, "FirewallUser", "fwuser", "FirewallPassword", "wrong"));
        assertTrue(error, error.contains("Firewall error: HTTP/1.0 401"));
    }
}
