package JalvaNix;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BulkDmlTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        server.createBucket("shop");
        server.putDocument("shop", "s0", "{\"name\":\"old\",\"price\":1.5,\"day\":\"2021-01-02\",\"items\":[{\"sku\":\"A\"},{\"sku\":\"B\"},{\"sku\":\"C\"}]}");
        server.createBucket("feed");
        server.putDocument("feed", "f1", "{\"name\":\"fed\",\"price\":7}");
        server.createBucket("notes");
        server.putDocument("notes", "n0", "{\"name\":\"zero\"}");
        server.createBucket("tagged");
        server.putDocument("tagged", "d0", "{\"tags\":[\"a\"]}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    // Rows go into a #TEMP table from a SELECT, literals (the converters of the base table's date and number
    // columns) and parameters; INSERT ... SELECT FROM the #TEMP table then writes them in MaxThreads batches, one
    // worker each (row i in batch i % 3), and gives a status row per document.
    @Test
    public void tempRowsAreInsertedInBatches() throws Exception {
        try (Connection c = DmlTest.connect(server, ";MaxThreads=3"); Statement st = c.createStatement()) {
            assertEquals(1, st.executeUpdate("INSERT INTO shop#TEMP ([Document.Id], name, price) SELECT [Document.Id], name, price FROM feed"));
            assertEquals(1, st.executeUpdate("INSERT INTO shop#TEMP ([Document.Id], name, price, day) VALUES ('t0', 'x', '2.50', '2021-3-5')"));
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO shop#TEMP ([Document.Id], name, price) VALUES (?, ?, ?)")) {
                for (int i = 1; i <= 3; i++) {
                    ps.setString(2, "p" + i);
                    ps.setString(1, "t" + i);
                    ps.setDouble(3, i);
                    assertEquals(1, ps.executeUpdate());
                }
            }
            assertEquals(5, st.executeUpdate("INSERT INTO shop ([Document.Id], name, price, day) SELECT [Document.Id], name, price, day FROM shop#TEMP"));
            assertEquals(Arrays.asList("true|0||CREATED|1|f1", "true|0||CREATED|1|t2", "true|0||CREATED|1|t0",
                    "true|0||CREATED|1|t3", "true|0||CREATED|1|t1"), DmlTest.rows(st.getGeneratedKeys()));
            assertEquals(Arrays.asList("f1|fed|7.0|null", "s0|old|1.5|2021-01-02", "t0|x|2.5|2021-03-05", "t1|p1|1.0|null",
                    "t2|p2|2.0|null", "t3|p3|3.0|null"), DmlTest.rows(c, "SELECT [Document.Id], name, price, day FROM shop ORDER BY [Document.Id]"));
        }
    }

    // An INSERT into a #TEMP table may span lines, and a SELECT fills the columns it names, in their order.
    @Test
    public void tempColumnsAreFilledByName() throws Exception {
        server.createBucket("mail");
        server.putDocument("mail", "m1", "{\"name\":\"em\"}");
        try (Connection c = DmlTest.connect(server, ""); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO mail#TEMP ([Document.Id], name)\nVALUES ('k1', 'one')");
            assertEquals(1, st.executeUpdate("INSERT INTO mail#TEMP (name, [Document.Id]) SELECT name, [Document.Id] FROM mail"));
            st.executeUpdate("UPSERT INTO mail ([Document.Id], name) SELECT [Document.Id], name FROM mail#TEMP");
            assertEquals(Arrays.asList("k1|one", "m1|em"), DmlTest.rows(c, "SELECT [Document.Id], name FROM mail ORDER BY [Document.Id]"));
        }
    }

    // Fewer rows than MaxThreads go in one statement; a document that is there already fails the batch.
    @Test
    public void fewRowsGoInOneStatement() throws Exception {
        try (Connection c = DmlTest.connect(server, ""); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO notes#TEMP ([Document.Id], name) VALUES ('g1', 'one'), ('g2', 'two')");
            assertEquals(2, st.executeUpdate("UPSERT INTO notes ([Document.Id], name) SELECT [Document.Id], name FROM notes#TEMP"));
            assertEquals(Arrays.asList("true|0||CREATED|1|g1", "true|0||CREATED|1|g2"), DmlTest.rows(st.getGeneratedKeys()));
            assertEquals(0, st.executeUpdate("INSERT INTO notes ([Document.Id], name) SELECT [Document.Id], name FROM notes#TEMP"));
            assertEquals("false|400|Failed to create row", DmlTest.rows(st.getGeneratedKeys()).get(0).substring(0, 30));
        }
    }

    // Rows of an array child table go into its array; without InsertNullValues a null value adds nothing (as with VALUES).
    @Test
    public void arrayChildRowsSkipNullValues() throws Exception {
        try (Connection c = DmlTest.connect(server, ";InsertNullValues=false"); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO tagged_tags#TEMP ([Document.Id], value) VALUES ('d0', 'b'), ('d0', NULL), ('d0', 'c')");
            st.executeUpdate("INSERT INTO tagged_tags ([Document.Id], value) SELECT [Document.Id], value FROM tagged_tags#TEMP");
            assertEquals(Arrays.asList("[\"a\",\"b\",\"c\"]"), DmlTest.rows(c, "SELECT tags FROM tagged"));
        }
    }

    // DELETE keyed by the #TEMP rows takes child rows out of their array (NewChildJoinsMode); on a bucket it is refused.
    @Test
    public void childRowsAreDeletedByTempKeys() throws Exception {
        try (Connection c = DmlTest.connect(server, ";NewChildJoinsMode=true"); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO shop_items#TEMP ([Document.Id]) VALUES ('s0$0'), ('s0$2')");
            assertEquals(2, st.executeUpdate("DELETE FROM shop_items WHERE EXISTS SELECT [Document.Id] FROM shop_items#TEMP"));
            assertEquals(Arrays.asList("true|0||DELETED|1|s0$0", "true|0||DELETED|1|s0$2"), DmlTest.rows(st.getGeneratedKeys()));
            assertEquals(Arrays.asList("s0$0|B"), DmlTest.rows(c, "SELECT [Document.Id], sku FROM shop_items"));
            try {
                st.executeUpdate("DELETE FROM shop WHERE EXISTS SELECT [Document.Id] FROM shop_items#TEMP");
                fail("deleted from a bucket in bulk");
            } catch (SQLException e) {
                assertEquals("Bulk DELETE should never be executed on buckets.", e.getMessage());
            }
        }
    }
}
