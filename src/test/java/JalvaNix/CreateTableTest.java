package JalvaNix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CreateTableTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Connection connect(String more) throws Exception {
        return DriverManager.getConnection("jdbc:couchbase:Server=127.0.0.1;N1QLPort=" + server.port
                + ";AnalyticsPort=" + server.port + ";WebConsolePort=" + server.port
                + ";User=u;Password=p;CreateTableSynchronizeDelay=20" + more);
    }

    static String rows(Connection c, String sql) throws SQLException {
        return ProcedureTest.rows(c.createStatement().executeQuery(sql));
    }

    static String error(Connection c, String sql) {
        try {
            c.createStatement().execute(sql);
        } catch (SQLException e) {
            return e.getMessage();
        }
        fail("no error: " + sql);
        return null;
    }

    static String indexes() throws Exception {
        return server.call("POST", "/query/service", "statement", "SELECT RAW keyspace_id || ':' || name FROM system:indexes");
    }

    @Test
    public void createTableMakesTheBucketOrCollectionWithItsPrimaryIndex() throws Exception {
        try (Connection c = connect("")) {
            c.createStatement().execute("CREATE TABLE ct (id varchar(20) PRIMARY KEY, name varchar(50), n int)");
            assertTrue(server.call("GET", "/pools/default/buckets/ct").contains("\"ram\":262144000"));
            assertTrue(indexes().contains("\"ct:#primary\""));
            assertEquals("TableName=ct;", rows(c, "SELECT TableName FROM sys_tables WHERE TableName = 'ct'"));
            assertEquals("ColumnName=id,Length=20,IsKey=true;ColumnName=name,Length=50,IsKey=false;"
                    + "ColumnName=n,Length=10,IsKey=false;",
                    rows(c, "SELECT ColumnName, Length, IsKey FROM sys_tablecolumns WHERE TableName = 'ct'"));

            c.createStatement().execute("CREATE TABLE [cf.red] (id varchar PRIMARY KEY, docType varchar)");
            assertEquals("TableName=cf.red;", rows(c, "SELECT TableName FROM sys_tables WHERE TableName = 'cf.red'"));
            assertEquals("Expected table to have flavor column named docType but did not find it",
                    error(c, "CREATE TABLE [cf.blue] (id varchar PRIMARY KEY)"));
            assertEquals("Couchbase does not support compound primary keys",
                    error(c, "CREATE TABLE cx (a varchar PRIMARY KEY, b varchar PRIMARY KEY)"));
            assertEquals("Cannot create table without a primary key", error(c, "CREATE TABLE cx (a varchar)"));
        }
        try (Connection c = connect(";UseCollectionsForDDL=true")) {
            c.createStatement().execute("CREATE TABLE [cc.s.c] (id varchar PRIMARY KEY, v double)");
            assertTrue(server.call("GET", "/pools/default/buckets/cc/scopes").contains("{\"name\":\"c\""));
            assertTrue(indexes().contains("\"c:#primary\""));
        }
    }

    @Test
    public void theIndexIsRetriedAndAFailureDropsWhatWasCreated() throws Exception {
        try (Connection c = connect("")) {
            server.call("POST", "/_standin/settings", "bucketDelayMs", "50");
            c.createStatement().execute("CREATE TABLE cr1 (id varchar PRIMARY KEY)");
            assertTrue(indexes().contains("\"cr1:#primary\""));
            server.call("POST", "/_standin/settings", "bucketDelayMs", "60000");
            assertEquals("Could not create index for `cr2`. Indexer did not synchronize bucket within retry interval.",
                    error(c, "CREATE TABLE cr2 (id varchar PRIMARY KEY)"));
            assertFalse(server.call("GET", "/pools/default/buckets").contains("\"cr2\""));
        } finally {
            server.call("POST", "/_standin/settings", "bucketDelayMs", "0");
        }
    }

    @Test
    public void createTableNeedsARamQuota() throws Exception {
        try (Connection c = connect(";CreateTableRamQuota=")) {
            assertEquals("CreateTableRamQuota must be set when using a CREATE TABLE syntax",
                    error(c, "CREATE TABLE cq (id varchar PRIMARY KEY)"));
        }
    }

    @Test
    public void schemaFilesAreWrittenFromTheColumnDefinitions() throws Exception {
        File dir = Files.createTempDirectory("p9rsd").toFile();
        try (Connection c = connect(";GenerateSchemaFiles=OnCreate;Location=" + dir.getPath())) {
            c.createStatement().execute("CREATE TABLE [cs.red] (id varchar(20) PRIMARY KEY, docType varchar, n int)");
            String rsd = new String(Files.readAllBytes(new File(dir, "cs.red.rsd").toPath()), "UTF-8");
            assertTrue(rsd, rsd.contains("other:bucket=\"cs\" other:flavorexpr=\"%60docType%60+%3D+%22red%22\" other:flavorvalue=\"red\""));
            assertTrue(rsd, rsd.contains("<attr name=\"id\" xs:type=\"string\" key=\"true\" other:iskey=\"true\""));
            assertTrue(rsd, rsd.contains("<attr name=\"n\" xs:type=\"int\" other:field=\"n\""));
            assertTrue(server.call("GET", "/pools/default/buckets").contains("\"cs\""));

            c.createStatement().execute("CREATE TABLE IF NOT EXISTS [cs.red] (id varchar PRIMARY KEY, docType varchar)");
            assertTrue(error(c, "CREATE TABLE [cs.red] (id varchar PRIMARY KEY, docType varchar)").endsWith("cs.red.rsd file exists."));
            assertEquals("All created tables must include a primary key", error(c, "CREATE TABLE cn (a varchar)"));
            assertEquals("Only one primary key allowed in CREATE TABLE statement",
                    error(c, "CREATE TABLE cn (a varchar PRIMARY KEY, b varchar PRIMARY KEY)"));
            assertEquals("To create a flavor table, the field docType must be included",
                    error(c, "CREATE TABLE [cn.blue] (a varchar PRIMARY KEY)"));
            try (Connection other = connect(";GenerateSchemaFiles=OnCreate;FlavorSeparator=~;Location=" + dir.getPath())) {
                assertTrue(error(other, "CREATE TABLE [../ce] (a varchar PRIMARY KEY)").endsWith("folder."));
            }
            assertFalse(server.call("GET", "/pools/default/buckets").contains("\"../ce\""));
            assertFalse(new File(dir.getParentFile(), "ce.rsd").exists());

            assertTrue(ProcedureTest.rows(c.createStatement().executeQuery("EXEC CreateSchema TableName='cs', "
                    + "FileName='" + new File(dir, "copy.rsd") + "'")).contains("affectedtables=1"));
            assertTrue(new String(Files.readAllBytes(new File(dir, "copy.rsd").toPath()), "UTF-8")
                    .contains("key=\"true\" other:iskey=\"true\""));
        }
    }

    @Test
    public void dropTableRemovesTheBucketOrCollection() throws Exception {
        try (Connection c = connect("")) {
            c.createStatement().execute("CREATE TABLE cars (id varchar PRIMARY KEY)");
            ConnectionInfo info = c.unwrap(ConnectionInfo.class);
            BaseStatusTable status = new ReplicationStatusTable().create(info, new Driver(info, null),
                    TableRef.builder("cars").build(), null);
            status.dropTable();
            assertFalse(server.call("GET", "/pools/default/buckets").contains("\"cars\""));
            assertEquals("A table could not be found with the name [cars].", error(c, "DROP TABLE cars"));
            c.createStatement().execute("DROP TABLE IF EXISTS cars");
            try {
                status.createTable();
                fail();
            } catch (Exception e) {
                assertEquals("Cannot create table without a primary key", e.getMessage());
            }
        }
        try (Connection c = connect(";UseCollectionsForDDL=true")) {
            c.createStatement().execute("CREATE TABLE [cd.s.c] (id varchar PRIMARY KEY)");
            c.createStatement().execute("DROP TABLE [cd.s.c]");
            assertFalse(server.call("GET", "/pools/default/buckets/cd/scopes").contains("{\"name\":\"c\""));
        }
    }

    @Test
    public void aTableCreatedWithItsSchemaFileIsUsable() throws Exception {
        File dir = Files.createTempDirectory("p19rsd").toFile();
        try (Connection c = connect(";GenerateSchemaFiles=OnCreate;Location=" + dir.getPath())) {
            c.createStatement().execute("CREATE TABLE hotels (hid VARCHAR(20) PRIMARY KEY, name VARCHAR(50), stars INT)");
            assertEquals(1, c.createStatement().executeUpdate("INSERT INTO hotels (hid, name, stars) VALUES ('h1','Ritz',5)"));
            assertEquals("hid=h1,stars=5;", rows(c, "SELECT hid, stars FROM hotels"));
        }
    }
}
