package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DriverConnectTest {
    private static CouchbaseStandInRunner server;
    private static CouchbaseStandInRunner oldServer;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        oldServer = new CouchbaseStandInRunner("4.1.0-5005-enterprise");
    }

    @AfterClass
    public static void stop() {
        server.stop();
        oldServer.stop();
    }

    static String url(CouchbaseStandInRunner server, String settings) {
        int port = server.port;
        return "jdbc:couchbase:Server=127.0.0.1;User=u;Password=p;N1QLPort=" + port + ";AnalyticsPort=" + port
                + ";WebConsolePort=" + port + ";" + settings;
    }

    /** The options an operation of the connection reads (BaseProcedure.configure). */
    private static ColumnDescriptor options(Connection connection) throws Exception {
        ODataRequest request = new ODataRequest(null, null, null, null, (r, item) -> { }, 0);
        request.storeObject("connection", Proxy.getInvocationHandler(connection));
        BusCall call = new BusCall(request);
        ColumnDescriptor options = call.createProperties();
        ConnectionFactory.create(call, options);
        return options;
    }

    private static String refusal(String url) {
        try (Connection connection = DriverManager.getConnection(url)) {
            fail("connected: " + url);
        } catch (SQLException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void connectNormalisesTheSettings() throws Exception {
        String url = url(server, "").replace("Server=127.0.0.1", "Server=http://127.0.0.1")
                + "UseTransactions=explicit;TransactionDurability=PersistToMajority;RowScanDepth=50;PageSize=10;"
                + "TypeDetectionScheme=DocType=kind;StrictComparison=date,number;IgnoreChildAggregates=true;FlattenArrays=2";
        try (Connection connection = DriverManager.getConnection(url)) {
            ColumnDescriptor options = options(connection);
            assertEquals("127.0.0.1", options.getValue("Server"));
            assertEquals("false", options.getValue("UseSSL"));
            assertEquals("Explicit", options.getValue("UseTransactions"));
            assertEquals("persistToMajority", options.getValue("TransactionDurability"));
            assertEquals("50", options.getValue("PageSize"));
            assertEquals("doctype", options.getValue("TypeDetectionScheme"));
            assertEquals("kind", options.getValue("DocTypeField"));
            assertEquals("true", options.getValue("StrictCompareDate"));
            assertEquals("true", options.getValue("StrictCompareNumber"));
            assertEquals("false", options.getValue("StrictCompareString"));
            assertEquals("0", options.getValue("FlattenArrays"));
            assertEquals("60", options.getValue("Timeout"));
            // statements come wrapped in StatementDelegate; what the driver lacks is refused as such
            java.sql.Statement statement = connection.createStatement();
            assertTrue(statement instanceof StatementDelegate);
            try {
                statement.setCursorName("c");
                fail();
            } catch (java.sql.SQLFeatureNotSupportedException e) {
                assertEquals("setCursorName is not supported.", e.getMessage());
            }
        }
    }

    @Test
    public void badSettingsAreRefusedWithTheirMessages() {
        String[][] cases = {
            { "Server=127.0.0.1:8093", "The server option cannot contain a port. Please set a port using the AnalyticsPort, N1QLPort or WebConsolePort option instead." },
            { "UseTransactions=sometimes", "UseTransactions must be 'Never', 'Explicit' or 'Always'" },
            { "TransactionDurability=all", "Invalid TransactionDurability setting" },
            { "CouchbaseService=KV", "CouchbaseService must be either 'N1QL' or 'Analytics'" },
            { "TypeDetectionScheme=guess", "TypeDetectionScheme must be DocType, Infer, RowScan or None" },
            { "ChildSeparator=.", "ChildSeparator and FlavorSeparator must be different" },
            { "StrictComparison=float", "Unsupported strict type specification: float" },
            { "Password=", "User and Password required for Basic AuthScheme" },
            { "AuthScheme=Kerberos", "Unknown AuthScheme kerberos" },
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], refusal(url(server, c[0])));
        }
        assertEquals("Must specify Server before connecting to Couchbase", refusal("jdbc:couchbase:User=u;Password=p"));
    }

    @Test
    public void serverVersionIsReadOnceAndChecked() throws Exception {
        try (Connection connection = DriverManager.getConnection(url(server, "ConnectOnOpen=true;UseTransactions=Always"))) {
            ConnectionInfo info = (ConnectionInfo) Proxy.getInvocationHandler(connection);
            assertEquals("true", info.getProperty("_serverSupportsPretty"));
            assertEquals("true", info.getProperty("_serverSupportsCollections"));
        }
        String[][] cases = {
            { "TypeDetectionScheme=Infer", "Please use another TypeDetectionScheme, INFER is not available before Couchbase 4.5" },
            { "ExposeTTL=true", "Server does not fully support TTL. 6.5.1 required, 4.1.0-5005-enterprise found" },
            { "UseTransactions=Explicit", "Server does not support Transactions. 7.0.0 required, 4.1.0-5005-enterprise found" },
            { "UseTransactions=Explicit;CouchbaseService=Analytics", "Must use N1QL when transaction support is enabled" },
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], refusal(url(oldServer, "ConnectOnOpen=true;" + c[0])));
        }
    }
}
