package JalvaNix;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DmlTest {
    private static CouchbaseStandInRunner server;

    @BeforeClass
    public static void start() throws Exception {
        server = new CouchbaseStandInRunner("7.1.0-2556-enterprise");
        server.createBucket("orders");
        server.putDocument("orders", "o1", "{\"name\":\"bob\",\"qty\":3,\"items\":[{\"sku\":\"A\",\"price\":1.5},{\"sku\":\"B\",\"price\":2}]}");
        server.createBucket("archive");
        server.putDocument("archive", "a0", "{\"name\":\"old\"}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Connection connect(CouchbaseStandInRunner server, String settings) throws SQLException {
        int port = server.port;
        return DriverManager.getConnection("jdbc:couchbase:Server=127.0.0.1;User=u;Password=p;N1QLPort=" + port
                + ";AnalyticsPort=" + port + ";WebConsolePort=" + port + settings);
    }

    static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs != null && rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    static List<String> rows(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            return rows(st.executeQuery(sql));
        }
    }

    // One statement at a time: the count of documents changed, the ids an INSERT gives back, TTL with ExposeTTL,
    // UPDATE and DELETE with and without a WHERE that pins the id, and INSERT ... SELECT from another bucket.
    @Test
    public void statementsChangeDocuments() throws Exception {
        try (Connection c = connect(server, ";ExposeTTL=true"); Statement st = c.createStatement()) {
            assertEquals(2, st.executeUpdate("INSERT INTO orders ([Document.Id], name, qty, [Document.Expiration]) "
                    + "VALUES ('k1', 'ann', 2, 4102444800), ('k2', 'cid', 5, 0)"));
            assertEquals(Arrays.asList("k1", "k2"), rows(st.getGeneratedKeys()));
            assertEquals(1, st.executeUpdate("INSERT INTO orders ([Document.Id], name, qty) VALUES ('k3', 'eve', 1)"));
            assertEquals(1, st.executeUpdate("UPSERT INTO orders ([Document.Id], name, qty) VALUES ('k2', 'dan', 6)"));
            assertEquals(1, st.executeUpdate("UPDATE orders SET qty = 7 WHERE [Document.Id] = 'k1'"));
            assertEquals(2, st.executeUpdate("UPDATE orders SET name = 'big' WHERE qty > 5"));
            assertEquals(1, st.executeUpdate("DELETE FROM orders WHERE [Document.Id] = 'k2'"));
            assertEquals(1, st.executeUpdate("DELETE FROM orders WHERE name = 'eve'"));
            assertEquals(1, st.executeUpdate("INSERT INTO archive ([Document.Id], name) SELECT [Document.Id], name FROM orders WHERE qty = 7"));
            assertEquals(Arrays.asList("k1|big|7|4102444800", "o1|bob|3|0"),
                    rows(c, "SELECT [Document.Id], name, qty, [Document.Expiration] FROM orders ORDER BY [Document.Id]"));
            assertEquals(Arrays.asList("a0|old", "k1|big"), rows(c, "SELECT [Document.Id], name FROM archive ORDER BY [Document.Id]"));
        }
    }

    @Test
    public void executeGivesTheCountOrTheRows() throws Exception {
        server.createBucket("runs");
        server.putDocument("runs", "r0", "{\"name\":\"r0\"}");
        try (Connection c = connect(server, ""); Statement st = c.createStatement()) {
            assertFalse(st.execute("INSERT INTO runs ([Document.Id], name) VALUES ('r1', 'new')"));
            assertEquals(1, st.getUpdateCount());
            assertFalse(st.execute("UPDATE runs SET name = 'newer' WHERE name = 'new'"));
            assertEquals(1, st.getUpdateCount());
            assertTrue(st.execute("SELECT name FROM runs WHERE name = 'newer'"));
            assertEquals(-1, st.getUpdateCount());
            assertEquals(Arrays.asList("newer"), rows(st.getResultSet()));
        }
    }

    @Test
    public void insertNeedsTheDocumentId() throws Exception {
        try (Connection c = connect(server, ""); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO orders (name) VALUES ('nobody')");
            fail("inserted without a key");
        } catch (SQLException e) {
            assertEquals("INSERT row must provide a value for the primary key", e.getMessage());
        }
    }

    // A child table's rows are the elements of an array in their parent document; with NewChildJoinsMode a row's
    // id is parentId$index.
    @Test
    public void childRowsChangeTheArrayOfTheirDocument() throws Exception {
        try (Connection c = connect(server, ""); Statement st = c.createStatement()) {
            assertEquals(1, st.executeUpdate("INSERT INTO orders_items ([Document.Id], sku, price) VALUES ('o1', 'C', 3)"));
            assertEquals(1, st.executeUpdate("UPDATE orders_items SET price = 9 WHERE [Document.Id] = 'o1' AND sku = 'A'"));
            assertEquals(Arrays.asList("A|9", "B|2", "C|3"), rows(c, "SELECT sku, price FROM orders_items ORDER BY sku"));
        }
        try (Connection c = connect(server, ";NewChildJoinsMode=true"); Statement st = c.createStatement()) {
            assertEquals(1, st.executeUpdate("DELETE FROM orders_items WHERE [Document.Id] = 'o1$1'"));
            assertEquals(Arrays.asList("o1$0|A", "o1$1|C"), rows(c, "SELECT [Document.Id], sku FROM orders_items ORDER BY sku"));
        }
    }

    static KeyFilter keys(int bound, String... keys) {
        KeyFilter filter = KeyFilter.ofBound(bound);
        for (String key : keys) {
            filter.addKey(key);
        }
        return filter;
    }

    // The document keys that child-table DML pins: AND keeps the common keys and joins the conditions once, a
    // bound filter with no keys leaves none, and after a fallback to the whole condition a bounded filter narrows it.
    @Test
    public void keyFiltersCombine() throws Exception {
        Expression a = new ColumnExpression(ValueType.STRING, "a"), b = new ColumnExpression(ValueType.STRING, "b");
        KeyFilter left = keys(1, "k1", "k2");
        left.expression = a;
        KeyFilter right = keys(1, "k2", "k3");
        right.expression = b;
        left.and(right, null);
        assertArrayEquals(new String[] { "k2" }, left.getKeys());
        CompoundCondition both = (CompoundCondition) left.expression;
        assertSame(a, both.getLeft());
        assertSame(b, both.getRight());

        KeyFilter none = keys(1, "k1");
        none.and(keys(1), null);
        assertEquals(0, none.getKeys().length);
        KeyFilter union = keys(1);
        union.or(keys(1), null);
        assertEquals(0, union.getKeys().length);

        KeyFilter fallback = keys(0, "k1");
        CompoundCondition whole = new CompoundCondition(a, LogicalOperator.Or, b);
        fallback.or(KeyFilter.ofExpression(b), whole);
        assertFalse(fallback.bounded);
        assertSame(whole, fallback.expression);
        fallback.and(keys(2, "k9"), null);
        assertTrue(fallback.bounded);
        assertEquals(2, fallback.bound);
        assertArrayEquals(new String[] { "k9" }, fallback.getKeys());
    }
}
