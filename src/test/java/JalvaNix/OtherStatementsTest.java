package JalvaNix;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OtherStatementsTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        server.createBucket("air");
        for (int i = 1; i <= 3; i++) {
            server.putDocument("air", "a" + i, "{\"name\":\"A" + i + "\",\"n\":" + i + "}");
        }
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Connection connect(String more) throws Exception {
        return DriverManager.getConnection("jdbc:couchbase:Server=127.0.0.1;N1QLPort=" + server.port
                + ";AnalyticsPort=" + server.port + ";WebConsolePort=" + server.port + ";User=u;Password=p" + more);
    }

    static String rows(Connection c, String sql) throws SQLException {
        return ProcedureTest.rows(c.createStatement().executeQuery(sql));
    }

    @Test
    public void localViewsAreCreatedAlteredAndDropped() throws Exception {
        try (Connection c = connect("")) {
            assertEquals("", rows(c, "CREATE LOCAL VIEW big AS SELECT name FROM air WHERE n > 1 AND n < 5 ORDER BY n"));
            assertEquals("name=A2;name=A3;", rows(c, "SELECT * FROM big"));
            c.createStatement().execute("ALTER LOCAL VIEW big AS SELECT n FROM air WHERE n > 2 AND n < 5");
            assertEquals("n=3;", rows(c, "SELECT * FROM [big]"));
            try {
                rows(c, "CREATE LOCAL VIEW big AS SELECT n FROM air");
                fail();
            } catch (SQLException e) {
                assertEquals("The local view big already exists.", e.getMessage());
            }
            c.createStatement().execute("DROP LOCAL VIEW big");
            try {
                rows(c, "DROP LOCAL VIEW big");
                fail();
            } catch (SQLException e) {
                assertEquals("The local view big does not exist.", e.getMessage());
            }
        }
    }

    @Test
    public void anySelectOfALocalViewRunsOverItsQuery() throws Exception {
        try (Connection c = connect("")) {
            c.createStatement().execute("CREATE LOCAL VIEW mid AS SELECT name, n FROM air WHERE n > 1 AND n < 4");
            assertEquals("name=A3;", rows(c, "SELECT name FROM mid WHERE n = 3"));
            assertEquals("name=A2,n=2;", rows(c, "SELECT * FROM mid WHERE name = 'A2'"));
        }
    }

    @Test
    public void identityCatalogAndIgnoredStatements() throws Exception {
        try (Connection c = connect("")) {
            assertEquals("@@IDENTITY=null;", rows(c, "SELECT @@IDENTITY"));
            assertEquals(1, c.createStatement().executeUpdate("INSERT INTO air ([Document.Id], name, n) VALUES ('a9', 'A9', 9)"));
            assertEquals("@@IDENTITY=a9;", rows(c, "SELECT @@IDENTITY"));
            assertEquals("@@IDENTITY=a9;", rows(c, "SELECT SCOPE_IDENTITY()"));
            assertEquals("Name=Couchbase;", rows(c, "SELECT DB_NAME()"));
            assertEquals(0, c.createStatement().executeQuery("SET NOCOUNT ON").getMetaData().getColumnCount());
        }
    }

    @Test
    public void queryPassthroughSendsTheTextAsItIs() throws Exception {
        try (Connection c = connect(";QueryPassthrough=true")) {
            assertEquals("id=a2,name=A2;id=a3,name=A3;",
                    rows(c, "SELECT a.name, META(a).id AS id FROM air a WHERE a.n BETWEEN 2 AND 3 ORDER BY a.n"));
        }
    }
}
