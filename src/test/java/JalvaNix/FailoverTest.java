package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Server=h1,h2: the stand-in listens on 127.0.0.1 only, so 127.0.0.2 and 127.0.0.3 are servers that are down. */
public class FailoverTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        server.createBucket("travel");
        server.putDocument("travel", "a1", "{\"type\":\"airline\",\"name\":\"A1\"}");
    }

    static String url(String settings) {
        int port = server.port;
        return "jdbc:couchbase:Server=127.0.0.1;User=u;Password=p;N1QLPort=" + port + ";AnalyticsPort=" + port
                + ";WebConsolePort=" + port + ";" + settings;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static String servers(String servers) {
        return url("TypeDetectionScheme=None").replace("Server=127.0.0.1", "Server=" + servers);
    }

    @Test
    public void theNextServerAnswersWhenTheFirstIsDown() throws Exception {
        try (Connection connection = DriverManager.getConnection(servers("127.0.0.2,127.0.0.1"))) {
            ResultSet rows = connection.createStatement().executeQuery("SELECT name FROM travel");
            assertTrue(rows.next());
            assertEquals("A1", rows.getString(1));
            ConnectionInfo info = (ConnectionInfo) Proxy.getInvocationHandler(connection);
            assertEquals("127.0.0.1", info.getProperty("_activeServer"));
        }
    }

    @Test
    public void allServersDownGivesEachServersError() throws Exception {
        try (Connection connection = DriverManager.getConnection(servers("127.0.0.2,127.0.0.3"))) {
            ConnectionInfo info = (ConnectionInfo) Proxy.getInvocationHandler(connection);
            for (String sql : new String[] { "SELECT name FROM travel", "SELECT * FROM sys_tables" }) {
                try {
                    connection.createStatement().executeQuery(sql);
                    fail(sql);
                } catch (SQLException e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith("Could not execute query, all servers failed: \n127.0.0.2: "));
                    assertTrue(e.getMessage(), e.getMessage().endsWith("\n127.0.0.3: In connection test: Connection refused"));
                    // a query of sys_tables lists the tables, which fails over too: its error is listed
                    assertEquals(sql.contains("sys_"), e.getMessage().contains(
                            "\n127.0.0.2: Could not get tables, all servers failed: \n127.0.0.2: Connection refused\n"));
                }
                // the original server is tried again first, not the last one that failed
                assertEquals("127.0.0.2", info.getProperty("_activeServer"));
            }
        }
    }
}
